/*
 * Three static steps meant for one connection, in order. openConnection configures a request
 * without sending it. hasUnacceptableContentType sends it and inspects the header. copyToFile
 * streams the body into a file in 8 KiB blocks and always disconnects. No state is kept between
 * calls, and all of them block on the network, so Android requires them off the main thread.
 */
package com.zennerel.lagunatalpilihan;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader: open a connection, check its content type, copy its body to a
 * file with progress reports.
 */
public final class NetworkUtils {

    /**
     * Size of each read; one callback report covers at most this many bytes.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Told about each block copied by copyToFile: first addDownloaded with the block's size, then
     * onProgress with the bytes copied so far. onProgress returns true to stop the copy.
     */
    public interface ProgressCallback {
        /**
         * Bytes copied by the current copyToFile call, counted from zero.
         */
        boolean onProgress(long progressBytes);

        /**
         * Size of the latest block only, so a caller can add it to its own running total.
         */
        void addDownloaded(long bytes);
    }

    private NetworkUtils() {
    }

    /**
     * Opens an HTTP(S) connection to the url with the given Accept and User-Agent headers (each
     * left out when null) and timeouts in milliseconds. The request is sent on first use of the
     * connection. Any other kind of url is an IOException.
     */
    public static HttpURLConnection openConnection(final String url, final String accept, final String userAgent,
                                                   final int connectTimeout, final int readTimeout) throws IOException {
        // new URL throws MalformedURLException, itself an IOException, for an unparseable url.
        // HttpsURLConnection is a subclass, so https passes the check below.
        final URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP url: " + url);
        }
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Zero means wait forever, as URLConnection defines it.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return (HttpURLConnection) connection;
    }

    /**
     * Whether the response's media type (the content type without parameters such as charset) is
     * one of the given ones, ignoring case. Sends the request if it was not sent yet.
     */
    public static boolean hasUnacceptableContentType(final HttpURLConnection connection,
                                                     final Collection<String> unacceptableMimeTypes) {
        final String contentType = connection.getContentType();
        // No Content-Type header means there is nothing to reject, so the response is accepted.
        if (contentType == null) {
            return false;
        }
        // Example: "audio/mpeg; charset=UTF-8" becomes "audio/mpeg"; a header with no ';' is used
        // whole.
        final String mimeType = contentType.split(";")[0].trim();
        // An empty collection rejects nothing.
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to the file, reporting each block to the callback. When the
     * callback asks to stop, or the copy fails, the partial file is deleted, so it is never taken
     * for a finished download. The connection is disconnected at the end.
     */
    public static void copyToFile(final HttpURLConnection connection, final File file,
                                  final ProgressCallback callback) throws IOException {
        boolean complete = false;
        try {
            final InputStream in = connection.getInputStream();
            try {
                // FileOutputStream replaces any existing file, so a new copy never appends to an
                // old one.
                final OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    long copied = 0;
                    boolean stopped = false;
                    int count;
                    // The stop flag is checked only after a block is written and reported, so the
                    // block that asked to stop is already in the file when the file is deleted.
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        copied += count;
                        callback.addDownloaded(count);
                        // Example: a 20000-byte body read in full blocks gives onProgress 8192,
                        // 16384, 20000 and addDownloaded 8192, 8192, 3616. A read may return fewer
                        // bytes, giving more and smaller steps.
                        stopped = callback.onProgress(copied);
                    }
                    // Set before the streams close; an exception from the read or write loop skips
                    // it and leaves complete false.
                    complete = !stopped;
                } finally {
                    // Closing the buffered stream flushes its last bytes to the file.
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            // The file is deleted only after both streams are closed.
            if (!complete) {
                file.delete();
            }
            // Runs even when getInputStream throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
