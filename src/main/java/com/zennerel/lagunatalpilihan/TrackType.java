/*
 * Enum of track kinds with a lenient parser for the strings in the resource arrays; isLiveStream
 * marks the one kind that SetRingtoneService refuses to copy.
 */
package com.zennerel.lagunatalpilihan;

import java.util.Locale;

/**
 * Kind of a track entry, as named in the *_track_types string arrays: "asset" (a file bundled in
 * the playlist's assets folder), "file" (a remote audio file), "stream" (a live SHOUTcast stream)
 * and "playlist" (a remote .m3u playlist file that is expanded into the tracks it lists).
 */
public enum TrackType {
    ASSET,
    REMOTE_FILE,
    LIVE_STREAM,
    PLAYLIST_FILE;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * Parses a type string of the resource arrays. Case and surrounding blanks do not matter; any
     * other string, or null, is taken as "asset".
     */
    public static TrackType parse(final String type) {
        // Locale.ROOT makes lower-casing the same under every device locale, e.g. " Stream "
        // becomes "stream" and so LIVE_STREAM, while "mp3" or "" becomes ASSET.
        final String t = (type != null) ? type.trim().toLowerCase(Locale.ROOT) : "";
        switch (t) {
            case "file":
                return REMOTE_FILE;
            case "stream":
                return LIVE_STREAM;
            case "playlist":
                return PLAYLIST_FILE;
            default:
                return ASSET;
        }
    }
}
