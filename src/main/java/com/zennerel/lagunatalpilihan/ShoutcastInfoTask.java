/*
 * Runs on AsyncTask's worker thread. doInBackground rebuilds the stream uri as the server's
 * /7.html address and fetches it with a browser user agent and time limits. It reads the whole
 * body as UTF-8 and hands it to ShoutcastInfo.parse. The base class delivers the result to its
 * listener on the main thread.
 */
package com.zennerel.lagunatalpilihan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html status page of the SHOUTcast server behind a live stream's uri and parses
 * it. Any failure gives ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    /**
     * Listener of a status-page fetch: the parsed result, and the raw page text with a code
     * (-3 and -1 report a page that could not be used).
     */
    public interface ResultListener {
        void onResult(ShoutcastInfo result);

        void onRawHtml(String html, int code);
    }

    // A SHOUTcast v1 server sends the status page only to a browser; other clients get the stream.
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    /**
     * Used for both the connect and the read time limit, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;

    public ShoutcastInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uris[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status but 200 counts as no status, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                return ShoutcastInfo.parse(page.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A malformed uri raises MalformedURLException, which is an IOException, so it also
            // ends here with empty().
            return ShoutcastInfo.empty();
        } finally {
            // connection stays null only when the URL could not be built or opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
