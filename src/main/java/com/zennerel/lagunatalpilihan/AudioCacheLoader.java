/*
 * Runs on the IntentService worker thread, one intent at a time. The outcome goes back only by
 * broadcast, so the caller learns it from the action and matches it to its request through the
 * file name extra. A missing name or an unreadable file gives ERROR. A service destroyed before
 * the read ends gives CANCELLED. Otherwise the loaded map travels as a Parcelable extra.
 */
package com.zennerel.lagunatalpilihan;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the file EXTRA_FILENAME in the app's files
 * folder and broadcasts LOADED with the map in EXTRA_AUDIO_CACHE, or CANCELLED or ERROR, each with
 * the file name, as AudioCacheService expects.
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_LOADED = "com.zennerel.lagunatalpilihan.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_CANCELLED = "com.zennerel.lagunatalpilihan.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.zennerel.lagunatalpilihan.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set on the main thread by onDestroy, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A name that was never saved is a cache with no records yet: it loads as a new empty map, so
     * the service takes the name and saves back to it later.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName == null) {
            // The name is null here, so the ERROR broadcast carries a null name.
            broadcastResult(ACTION_ERROR, fileName, null);
            return;
        }
        // The path is relative to the app's private files folder, the same place AudioCacheSaver
        // writes the name to.
        final File file = new File(getFilesDir(), fileName);
        AudioCacheMap map;
        if (!file.exists()) {
            map = new AudioCacheMap();
        } else {
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    map = AudioCacheMap.readFrom(in);
                } finally {
                    // The stream is closed on success and on failure; an IOException from close
                    // also ends in ERROR.
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                broadcastResult(ACTION_ERROR, fileName, null);
                return;
            }
        }
        // Checked only after the read, so a cancel during the read still discards the result.
        if (cancelled) {
            broadcastResult(ACTION_CANCELLED, fileName, null);
        } else {
            broadcastResult(ACTION_LOADED, fileName, map);
        }
    }

    private void broadcastResult(final String action, final String fileName, final AudioCacheMap map) {
        final Intent intent = new Intent();
        intent.setAction(action);
        // A receiver's filter must list CATEGORY_DEFAULT for this intent to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // Only LOADED carries a map; the other results send the name alone.
        if (map != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(intent);
    }
}
