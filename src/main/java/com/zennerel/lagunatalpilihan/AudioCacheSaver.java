/*
 * Runs on the IntentService worker thread, one request at a time, and callers learn the outcome
 * only through the broadcast, matched by the file name extra. Missing extras, or a write or rename
 * that fails, give ERROR. A service destroyed during the write gives CANCELLED, and success gives
 * SAVED. The bytes are whatever AudioCacheMap.writeTo produces, which is the form
 * AudioCacheMap.readFrom reads back for AudioCacheLoader.
 */
package com.zennerel.lagunatalpilihan;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in extra EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME in the app's
 * files folder, then broadcasts SAVED, CANCELLED or ERROR with the file name, as
 * AudioCacheService expects.
 */
public class AudioCacheSaver extends IntentService {

    public static final String ACTION_SAVED = "com.zennerel.lagunatalpilihan.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.zennerel.lagunatalpilihan.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.zennerel.lagunatalpilihan.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set on the main thread by onDestroy, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The map is written to "<name>.tmp" first and renamed over the file only when the save was
     * not cancelled meanwhile, so a cancelled or failed save leaves the earlier file as it was.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        if (fileName == null || map == null) {
            broadcast(ACTION_ERROR, fileName);
            return;
        }
        final File file = new File(getFilesDir(), fileName);
        // Example: the name "cache.bin" is first written as "cache.bin.tmp" in the same folder.
        final File tempFile = new File(getFilesDir(), fileName + ".tmp");
        try {
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
            try {
                map.writeTo(out);
            } finally {
                // Closed in finally, so a close that fails counts as a failed write.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written temp file is removed, so no stale .tmp is left behind.
            tempFile.delete();
            broadcast(ACTION_ERROR, fileName);
            return;
        }
        // Cancellation is noticed only after writeTo returns; the write itself always runs to its
        // end.
        if (cancelled) {
            tempFile.delete();
            broadcast(ACTION_CANCELLED, fileName);
        } else if (tempFile.renameTo(file)) {
            // Reached only when renameTo returned true; File.renameTo reports failure by returning
            // false, not by throwing, and the else branch handles that.
            broadcast(ACTION_SAVED, fileName);
        } else {
            tempFile.delete();
            broadcast(ACTION_ERROR, fileName);
        }
    }

    /**
     * Unlike the loader's broadcast, this one never carries the map.
     */
    private void broadcast(final String action, final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }
}
