/*
 * Runs queued download requests on the IntentService worker thread, saving each URL to a local
 * file and announcing start, progress, completion, cancellation or failure through broadcast
 * intents. onStartCommand sees every incoming intent first, on the main thread, so a cancel
 * request can flag the running download at once. onHandleIntent then reads the extras, calls
 * downloadFile and picks the result broadcast. During the copy, ProgressListener reports progress
 * and hands the cancelled flag back to NetworkUtils on each callback. The cancel flags and
 * sourceUrl are shared between the main and worker threads, which is why they are volatile.
 */
package com.zennerel.lagunatalpilihan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file from a given URL to a local path and broadcasts the progress and the result.
 */
public class FileDownloader extends IntentService {


    /**
     * Set on the main thread by a cancel request or onDestroy, and read on the worker thread after
     * downloadFile returns.
     */
    private volatile boolean cancelled;

    /**
     * Written on the worker thread for each request and read on the main thread, where cancel
     * requests are matched against it.
     */
    private volatile String sourceUrl;

    /**
     * Replaced for every download, so the cancel paths always flag the listener of the copy that
     * is currently running.
     */
    ProgressListener progressListener;

    /**
     * Creates an FileDownloader.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or an IOException occurs, in
     * which case an ERROR broadcast is sent first. If localPath is a directory, a name guessed
     * from the URL is appended. For example, a URL ending in /song.mp3 with localPath
     * /sdcard/Music gives /sdcard/Music/song.mp3.
     */
    private File downloadFile(String urlString, String localPath, String accept,
                              Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (urlString == null || localPath == null) return null;
        File result = new File(localPath);

        if (result.isDirectory()) {
            String filename = URLUtil.guessFileName(urlString, null, null);
            if (filename == null) {
                // Unchecked, so the IOException handler below does not catch it, and it propagates
                // out of onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, filename);
        }

        // An existing file is returned with no network access and no DOWNLOADING broadcast, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && result.exists()) {
            return result;
        }

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block frees the lock
                // fully.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String toPath = result.getAbsolutePath();
            // Download file
            Intent progressIntent = new Intent();
            // Announces the start with the resolved absolute path, which differs from localPath
            // when a filename was appended.
            progressIntent.setAction("com.zennerel.lagunatalpilihan.FileDownloader.broadcast.DOWNLOADING");
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            progressIntent.putExtra("com.zennerel.lagunatalpilihan.extra.FROM_URI", urlString);
            progressIntent.putExtra("com.zennerel.lagunatalpilihan.extra.TO_PATH", toPath);
            sendBroadcast(progressIntent);

            progressListener = new ProgressListener(urlString);

            if (urlString == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // Uses timeouts of 30000 and 60000 ms. If the connection is null, copying is skipped
            // and the method still returns result.
            HttpURLConnection connection = NetworkUtils.openConnection(urlString, accept, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && NetworkUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so the handler below broadcasts the
                    // error and returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                NetworkUtils.copyToFile(connection, result, progressListener);
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            broadcastError(urlString, ioe.getMessage());
            return null;
        }
        finally {
            // Runs on success, on error and on unchecked exceptions, so the Wi-Fi lock is never
            // left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // Also reached after a cancelled copy, which is why onHandleIntent checks cancelled before
        // trusting this value.
        return result;
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.zennerel.lagunatalpilihan.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.zennerel.lagunatalpilihan.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * The message comes from the exception and may be null.
     */
    private void broadcastError(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.zennerel.lagunatalpilihan.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.zennerel.lagunatalpilihan.extra.FROM_URI", fromUri);
        intent.putExtra("com.zennerel.lagunatalpilihan.extra.ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Flags both the service and the current listener, so the worker thread sees the cancel at
        // the next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand.
        if ("com.zennerel.lagunatalpilihan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancel intents are queued like downloads, but they are dropped here.
            return;
        }
        sourceUrl = intent.getStringExtra("com.zennerel.lagunatalpilihan.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.zennerel.lagunatalpilihan.extra.TO_PATH");
        String accept = intent.getStringExtra("com.zennerel.lagunatalpilihan.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.zennerel.lagunatalpilihan.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, overwrite defaults to true, so an existing file is downloaded
        // again.
        boolean overwrite = intent.getBooleanExtra("com.zennerel.lagunatalpilihan.extra.OVERWRITE", true);

        // The error broadcast may carry a null FROM_URI when the URL extra is missing.
        if (sourceUrl == null || toPath == null) {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters));
            return;
        }

        File resultFile = downloadFile(sourceUrl, toPath, accept, unacceptableMimeTypes,
                overwrite);

        // Cancellation takes precedence, so no DOWNLOADED broadcast follows a cancel even if a
        // file was returned. A null result with no cancel sends nothing more here, because
        // downloadFile already broadcast the error.
        if (cancelled) {
            broadcastCancelled(sourceUrl);
        }
        else if (resultFile != null) {
            // Download complete, broadcast the result.
            boolean autoplay = intent.getBooleanExtra("com.zennerel.lagunatalpilihan.extra.AUTOPLAY", false);

            // Carries the resolved absolute path, and passes the request's AUTOPLAY flag through
            // unchanged (false by default).
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.zennerel.lagunatalpilihan.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.zennerel.lagunatalpilihan.extra.FROM_URI", sourceUrl);
            broadcastIntent.putExtra("com.zennerel.lagunatalpilihan.extra.TO_PATH", resultFile.getAbsolutePath());
            broadcastIntent.putExtra("com.zennerel.lagunatalpilihan.extra.AUTOPLAY", autoplay);
            sendBroadcast(broadcastIntent);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.zennerel.lagunatalpilihan.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.zennerel.lagunatalpilihan.extra.FROM_URI");
                // A null FROM_URI cancels whatever is running. A non-empty URI cancels only when
                // it equals sourceUrl. An empty string cancels nothing.
                if (uri == null ||
                        (uri.length() > 0 && uri.equals(sourceUrl))) {
                    // If null is specified, cancel the download; otherwise only cancel if it
                    // matches the current download url.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // CANCELLED is broadcast at once, and onHandleIntent sends a second one when
                    // the interrupted download returns with cancelled set.
                    broadcastCancelled(sourceUrl);
                    // stopSelf() without a start id requests a stop, which leads to onDestroy
                    // setting the flags again.
                    stopSelf();
                }
            }
        }
        // Cancel intents are also passed on, so they are queued like download requests and then
        // skipped by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress callback implementation for processing progress broadcasts
     */
    private final class ProgressListener implements NetworkUtils.ProgressCallback {

        /**
         * Written from the outer service on the main thread and read here on the worker thread.
         */
        volatile boolean cancelled;

        private String fromUri;

        /**
         * A running sum of addDownloaded amounts, sent as TOTAL_BYTES. For example, two calls of
         * addDownloaded(4096) make it 8192.
         */
        private long totalBytes;

        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        /**
         * Broadcasts PROGRESS only while not cancelled, and returns the flag to NetworkUtils, so a
         * return of true signals cancellation.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.zennerel.lagunatalpilihan.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zennerel.lagunatalpilihan.extra.FROM_URI", fromUri);
                intent.putExtra("com.zennerel.lagunatalpilihan.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.zennerel.lagunatalpilihan.extra.TOTAL_BYTES", totalBytes);
                sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void addDownloaded(long bytes) {
            totalBytes += bytes;
        }
    }
}
