package com.zennerel.lagunatalpilihan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the remote hosts the app talks to: a SHOUTcast v1 server (its /7.html status
 * page and the live stream at /stream) and a file host serving remote audio files and playlist
 * files under /files/. It listens on 127.0.0.1 only. The served folder is the system property
 * "standin.www", by default "stubs/www" relative to the working directory.
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 8089;

    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    /** The stream plays this file's bytes over and over. */
    private static final String STREAM_FILE = "remote.wav";
    private static final int STREAM_SECONDS = 60;
    /** Bytes sent per tick of STREAM_TICK_MS; together they pace the stream at BITRATE kbit/s. */
    private static final int STREAM_CHUNK = BITRATE * 1000 / 8 / 10;
    private static final int STREAM_TICK_MS = 100;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File www;

    private final Set<String> clientAddresses = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private volatile String songTitle = "Stand-in Artist - Stand-in Song";

    private StandInServer(HttpServer server, ExecutorService executor, File www) {
        this.server = server;
        this.executor = executor;
        this.www = www;
    }

    /** Starts a server on 127.0.0.1 at the port (0 = any free port). */
    public static StandInServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every listener holds its own thread for as long as it stays connected.
        ExecutorService executor = Executors.newCachedThreadPool();
        final StandInServer standIn = new StandInServer(httpServer, executor,
                new File(System.getProperty("standin.www", "stubs/www")));
        httpServer.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                standIn.serveFile(exchange);
            }
        });
        httpServer.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                standIn.serveStatus(exchange);
            }
        });
        httpServer.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                standIn.serveStream(exchange);
            }
        });
        httpServer.setExecutor(executor);
        httpServer.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server and ends the streams still running. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The song title the status page reports from now on. */
    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(www, name);
        if (!file.isFile()) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        sendBytes(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            // SHOUTcast v1's 7.html order: current, status, peak, max, unique, bitrate, song. Here
            // status is always 1, while a real server reports 0 when no source is connected.
            body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + clientAddresses.size() + "," + BITRATE + "," + songTitle;
        }
        sendText(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        File file = new File(www, STREAM_FILE);
        if (!file.isFile()) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        byte[] audio = Files.readAllBytes(file.toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            clientAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            // The WAV file's bytes go out labelled audio/mpeg, with no ICY headers, unlike a
            // SHOUTcast server.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int position = 0;
            // The stream ends after 600 ticks of 100 ms, each sending STREAM_CHUNK = 1600 bytes,
            // about 60 s at 16000 bytes/s. A real live stream runs as long as its source.
            for (int sent = 0; sent < STREAM_SECONDS * 1000 / STREAM_TICK_MS; sent++) {
                for (int i = 0; i < STREAM_CHUNK; i++) {
                    out.write(audio[position]);
                    position = (position + 1) % audio.length;
                }
                out.flush();
                Thread.sleep(STREAM_TICK_MS);
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server is stopping.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        sendBytes(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Runs the server by hand: port from args[0], else 8089. Stops with the process. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer standIn = start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + standIn.getPort() + "/ serving "
                + standIn.www.getAbsolutePath());
    }
}
