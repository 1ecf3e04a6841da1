/*
 * Reports one combined result for a batch of file deletions.
 */
package com.zennerel.lagunatalpilihan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the callback on the main
 * thread whether every one of them was deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // One failure does not stop the loop, so every path is tried. A missing file also counts
        // as a failure, because delete returns false for it. With no paths the result is true.
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Runs on the main thread; the callback must not be null.
        callback.onComplete(success);
    }
}
