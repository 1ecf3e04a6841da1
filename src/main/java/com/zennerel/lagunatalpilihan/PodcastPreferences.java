/*
 * Gives the stored playback mode as a PlaybackMode, using the app-wide default preferences file.
 */
package com.zennerel.lagunatalpilihan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's playback settings from the default SharedPreferences.
 */
public final class PodcastPreferences {

    /** Key of the playback mode, stored as a PlaybackMode name. */
    public static final String KEY_PLAYBACK_MODE = "playback_mode";

    /**
     * Only static lookups are offered, so no instances are made.
     */
    private PodcastPreferences() {
    }

    /** The stored playback mode; STREAM when none is stored. */
    public static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string is not exactly a current
        // PlaybackMode name, for example after a constant is renamed.
        return PlaybackMode.valueOf(name);
    }
}
