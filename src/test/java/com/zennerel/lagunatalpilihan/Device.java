/*
 * Builds one instance per service class on demand and keeps it in services, so every intent for
 * that class reaches the same object until a test removes it. pump drains the main looper and the
 * queue of started-service intents, calling onStartCommand with a rising startId; await repeats
 * pump every 20 ms until its condition holds or the time is up. The constructor first gives
 * ShadowMediaPlayer durations for the bundled music assets and the server's WAV files, then
 * registers AudioService's binder so binding to it works.
 */
package com.zennerel.lagunatalpilihan;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part under Robolectric, as Android would for the app: runs the services that
 * the app starts, binds the ones it binds, and gives the media player (ShadowMediaPlayer, the
 * device's decoder) each data source's duration, read from the file.
 */
final class Device {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per class; tests remove an entry to force a new instance on the next
     * service call.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared by all services and pre-incremented, so the first delivered start has id 1.
     */
    private int startId;

    Device(int port) throws IOException {
        registerMedia(port);
        // AudioService is the one service the screens bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create runs onCreate only; started intents arrive later through pump.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Delivers what is pending on the main thread and every started service's intent. */
    void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The queue is drained until empty, so intents started while handling another are
        // delivered in the same pump.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                // The target class comes from the intent's component, so only explicit intents can
                // be delivered.
                service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idles after each delivery so work a command posts to the main thread runs before the
            // next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds; worker threads and the stand-in server run meanwhile. */
    boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        pump();
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a failed check, so a condition that holds at the
            // last pump still returns true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            pump();
        }
        return true;
    }

    private void registerMedia(int port) throws IOException {
        // Every file-descriptor source becomes "asset@" plus its offset, matching the keys
        // registered for each asset below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : app.getAssets().list("music")) {
            AssetFileDescriptor afd = app.getAssets().openFd("music/" + name);
            media(DataSource.toDataSource("asset@" + afd.getStartOffset()), app.getAssets().open("music/" + name));
            afd.close();
        }
        // Relative to the working directory, the same stubs/www folder the tests compare downloads
        // against.
        for (File file : new File("stubs/www").listFiles((dir, name) -> name.endsWith(".wav"))) {
            media(DataSource.toDataSource("http://localhost:" + port + "/files/" + file.getName()), new FileInputStream(file));
        }
        // The /stream url has no WAV header to read, so it is given a fixed duration of 3,600,000
        // ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:" + port + "/stream"),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** The clip's length from its WAV header: data bytes over bytes per second. */
    private static void media(DataSource source, InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(in)) {
            byte[] header = new byte[44];
            data.readFully(header);
            // Both fields are little-endian 32-bit ints: the byte rate at offsets 28–31 and the
            // data size at 40–43 of the 44-byte header.
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
            int size = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (header[43] & 0xff) << 24;
            // Computed in long to avoid overflow: 1,764,000 data bytes at 176,400 bytes per second
            // gives 10,000 ms.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) (size * 1000L / byteRate), 0));
        }
    }
}
