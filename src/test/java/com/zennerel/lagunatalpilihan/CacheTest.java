/*
 * Tests AudioCacheService and FileDownloader under Robolectric against a StandInServer that each
 * test starts on a free port and stops afterwards. setUp registers one receiver for every action
 * the two services broadcast, and each delivered intent is appended to sent. The helpers last,
 * first and statuses search sent, and tests clear it between phases so later checks see only new
 * broadcasts. Intents are delivered by Device: pump runs them at once, while await keeps pumping
 * as downloads proceed on other threads until an expected broadcast appears.
 */
package com.zennerel.lagunatalpilihan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService driven by its action intents and, bound, by the calls the screens make
 * (switchCache, cancelDownload); and FileDownloader started alone.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of FileDownloader's broadcast actions; setUp and the tests append DOWNLOADING,
     * PROGRESS, DOWNLOADED, ERROR or CANCELLED to it.
     */
    private static final String DOWNLOADER = "com.zennerel.lagunatalpilihan.FileDownloader.broadcast.";
    /**
     * FileDownloader is started with these same two extra keys, so both services share them.
     */
    private static final String FROM_URI = AudioCacheService.EXTRA_FROM_URI;
    private static final String TO_PATH = AudioCacheService.EXTRA_TO_PATH;

    private StandInServer server;
    private Device device;
    private String host;
    private String remote;
    /**
     * Every broadcast the receiver heard, in delivery order; first and last depend on that order,
     * and tests clear it to start a new phase.
     */
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // None of these URLs comes from the app's data, so any free port will do.
        server = StandInServer.start(0);
        // Built from the port the server actually bound, so these URLs match the data sources
        // Device registers for the same port.
        host = "http://localhost:" + server.getPort();
        remote = host + "/files/remote.wav";
        // Device gets the same port so its media durations are keyed to the URLs the tests
        // request.
        device = new Device(server.getPort());
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_DOWNLOADING,
                AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_CANCELLED,
                AudioCacheService.ACTION_STATUS, AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED,
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ERROR, DOWNLOADER + "DOWNLOADING",
                DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED", DOWNLOADER + "ERROR", DOWNLOADER + "CANCELLED")) {
            filter.addAction(action);
        }
        // An intent's categories must all be in the filter, so listing DEFAULT also lets through
        // broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application, so it keeps hearing broadcasts after a service instance
        // is destroyed and replaced.
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadSavesTheFile() throws IOException {
        Intent done = download(remote);
        // first returns whichever of the two came earlier, so this proves DOWNLOADING was
        // broadcast before DOWNLOADED.
        assertEquals(AudioCacheService.ACTION_DOWNLOADING, first(AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED).getAction());
        String path = done.getStringExtra(TO_PATH);
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/remote.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
        AudioCacheService service = device.service(AudioCacheService.class);
        assertTrue(service.isCached(remote));
        assertEquals(path, service.getPath(remote));
        // statuses keeps only STATUS broadcasts for this url, in order, so this pins down the
        // whole sequence of states.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(remote));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() {
        String path = download(remote).getStringExtra(TO_PATH);
        // Cleared so the checks below see only what the second request broadcasts.
        sent.clear();
        device.app.startService(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, remote));
        // One pump is enough: the assertions require the reply to arrive while the intent is
        // delivered, with no network wait.
        device.pump();
        assertEquals(path, last(AudioCacheService.ACTION_ALREADY_IN_CACHE).getStringExtra(TO_PATH));
        // A cached url goes straight to READY, with no QUEUED or DOWNLOADING step.
        assertEquals(Arrays.asList("READY"), statuses(remote));
        assertNull(last(AudioCacheService.ACTION_DOWNLOADING));
    }

    /** A page served as text/html is refused: ERROR, the item in ERROR and no file; offline nothing starts. */
    @Test
    public void refusedDownloads() {
        String url = host + "/7.html";
        device.app.startService(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, url));
        // await polls for up to 10 seconds while the worker fetches the page.
        assertTrue(device.await(() -> last(AudioCacheService.ACTION_ERROR) != null, 10000));
        assertEquals(url, last(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("Unacceptable content-type.",
                last(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        AudioCacheService service = device.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheItemState.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        // getPath still yields a path for the failed url, but nothing was written there.
        assertFalse(new File(service.getPath(url)).exists());
        assertNull(last(AudioCacheService.ACTION_DOWNLOADED));

        sent.clear();
        // A null active network makes the device look offline to the service.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        device.app.startService(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, remote));
        device.pump();
        // Offline, not even a STATUS broadcast is sent, and the url is never added to the map.
        assertTrue(sent.isEmpty());
        assertFalse(service.contains(remote));
    }

    @Test
    public void deleteRemovesTheFile() {
        File file = new File(download(remote).getStringExtra(TO_PATH));
        device.app.startService(command(AudioCacheService.ACTION_DELETE).putExtra(FROM_URI, remote));
        assertTrue(device.await(() -> last(AudioCacheService.ACTION_DELETED) != null, 10000));
        assertEquals(file.getPath(), last(AudioCacheService.ACTION_DELETED).getStringExtra(TO_PATH));
        assertFalse(file.exists());
        AudioCacheService service = device.service(AudioCacheService.class);
        assertFalse(service.isCached(remote));
        // After a delete the entry stays in the map, reset to READY, but is no longer cached.
        assertEquals(CacheItem.CacheItemState.READY, service.getStatus(remote));
    }

    /** The map saved by one service comes back, through the loader, into a new one. */
    @Test
    public void savedCacheLoadsInANewService() {
        String path = download(remote).getStringExtra(TO_PATH);
        AudioCacheService first = device.service(AudioCacheService.class);
        device.app.startService(command(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        assertTrue(device.await(() -> last(AudioCacheService.ACTION_SAVED) != null, 10000));
        assertTrue(new File(device.app.getFilesDir(), "saved.dat").exists());
        // The first instance is destroyed and dropped from Device's map, so the next service call
        // builds a fresh one; otherwise LOAD_CACHE would reach the old instance.
        first.onDestroy();
        device.services.remove(AudioCacheService.class);

        device.app.startService(command(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        assertTrue(device.await(() -> last(AudioCacheService.ACTION_LOADED) != null, 10000));
        assertEquals("saved.dat", last(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheService second = device.service(AudioCacheService.class);
        assertNotSame(first, second);
        assertTrue(second.isCached(remote));
        assertEquals(path, second.getPath(remote));
        // The state comes back as saved (DOWNLOADED), not reset, showing the entry was restored
        // from the file.
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, second.getStatus(remote));
    }

    /**
     * Bound as the screens bind it: switchCache loads a first file, then a switch saves it and loads
     * the second; status changes reach the listener and STATUS_CHANGE on whichever map is loaded.
     */
    @Test
    public void switchCacheSavesTheFirstAndLoadsTheSecond() {
        AudioCacheService service = bind();
        List<String> heard = new ArrayList<>();
        // Each notification is recorded as "id status", so the final list shows exactly which
        // changes reached the listener.
        service.setListener((id, status) -> heard.add(id + " " + status));
        service.switchCache("a.dat");
        assertTrue(device.await(() -> last(AudioCacheService.ACTION_LOADED) != null, 10000));
        // These setters change only the entry in the map loaded from a.dat; the switch below must
        // save them there.
        service.setPath(remote, "/x/remote.wav");
        service.setDownloaded(remote, true);
        service.setStatus(remote, CacheItem.CacheItemState.READY);

        sent.clear();
        // Switching saves the current map under its own name (a.dat) and then loads b.dat; waiting
        // for LOADED makes sure both steps have finished.
        service.switchCache("b.dat");
        assertTrue(device.await(() -> last(AudioCacheService.ACTION_LOADED) != null, 10000));
        assertEquals("a.dat", last(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals("b.dat", last(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // b.dat never held remote, so the newly loaded map lacks it.
        assertFalse(service.contains(remote));

        sent.clear();
        // Switching back saves b.dat and reloads a.dat, which brings back the path and flag set
        // above.
        service.switchCache("a.dat");
        assertTrue(device.await(() -> last(AudioCacheService.ACTION_LOADED) != null, 10000));
        assertEquals("b.dat", last(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached(remote));
        assertEquals("/x/remote.wav", service.getPath(remote));

        service.setStatus(remote, CacheItem.CacheItemState.PLAYING);
        device.pump();
        // Only PLAYING appears after the clear, so reloading a.dat broadcast no STATUS for remote.
        assertEquals(Arrays.asList("PLAYING"), statuses(remote));
        // The listener survived both switches and heard only setStatus calls; setPath,
        // setDownloaded and the loads sent it nothing.
        assertEquals(Arrays.asList(remote + " READY", remote + " PLAYING"), heard);
    }

    /** cancelDownload on a running download stops it: CANCELLED and no partial file left. */
    @Test
    public void cancelDownloadStopsIt() {
        String url = host + "/stream";
        AudioCacheService service = bind();
        device.app.startService(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, url));
        // generatePath gives the file the service writes for this url, so the test can watch it
        // grow.
        File file = new File(service.generatePath(url));
        // Bytes in the file prove the copy is under way, so the cancel below happens during
        // DOWNLOADING.
        assertTrue(device.await(() -> file.length() > 0, 10000));
        assertEquals(CacheItem.CacheItemState.DOWNLOADING, service.getStatus(url));
        service.cancelDownload(url);
        device.pump();
        // Only the first three states are checked; more may follow once the cancel has been
        // handled.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url).subList(0, 3));
        // Removing the partial file can happen on the worker after the cancel, so it is awaited
        // rather than checked at once.
        assertTrue(device.await(() -> !file.exists(), 5000));
        assertNull(last(AudioCacheService.ACTION_DOWNLOADED));
    }

    /** FileDownloader alone: DOWNLOADING, PROGRESS with growing byte counts, DOWNLOADED into a folder. */
    @Test
    public void downloaderReportsProgress() throws IOException {
        // TO_PATH names a folder here, and the file inside it takes its name from the url's last
        // segment (remote.wav).
        File folder = new File(device.app.getCacheDir(), "plain");
        folder.mkdirs();
        device.app.startService(new Intent(device.app, FileDownloader.class).putExtra(FROM_URI, remote)
                .putExtra(TO_PATH, folder.getPath()));
        assertTrue(device.await(() -> last(DOWNLOADER + "DOWNLOADED") != null, 10000));
        // The first broadcast of all must be DOWNLOADING, before any progress.
        assertEquals(DOWNLOADER + "DOWNLOADING", sent.get(0).getAction());
        List<Long> progress = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.getAction().equals(DOWNLOADER + "PROGRESS")) {
                // A report without the extra reads as -1, which would break the ordering or size
                // checks below.
                progress.add(intent.getLongExtra("com.zennerel.lagunatalpilihan.extra.PROGRESS_BYTES", -1));
            }
        }
        long size = new File("stubs/www/remote.wav").length();
        // The file is larger than one copy block, so there are at least two reports.
        assertTrue(progress.size() >= 2);
        // Counts must rise strictly, so no report repeats an earlier byte count.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        // The last report equals the full size, so progress reaches the end of the file.
        assertEquals(size, (long) progress.get(progress.size() - 1));
        File file = new File(folder, "remote.wav");
        assertEquals(file.getPath(), last(DOWNLOADER + "DOWNLOADED").getStringExtra(TO_PATH));
        assertEquals(size, file.length());
    }

    /** FileDownloader's failures: a missing target, a missing file (404) and a cancel request. */
    @Test
    public void downloaderErrorsAndCancel() {
        // No TO_PATH extra: the downloader refuses the request with its invalid-parameters
        // message.
        device.app.startService(new Intent(device.app, FileDownloader.class).putExtra(FROM_URI, remote));
        assertTrue(device.await(() -> last(DOWNLOADER + "ERROR") != null, 10000));
        assertEquals(device.app.getString(R.string.error_invalid_parameters),
                last(DOWNLOADER + "ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));

        sent.clear();
        File file = new File(device.app.getCacheDir(), "missing.wav");
        device.app.startService(new Intent(device.app, FileDownloader.class)
                .putExtra(FROM_URI, host + "/files/missing.wav").putExtra(TO_PATH, file.getPath()));
        // The server has no missing.wav; the downloader reports an error and leaves no file at the
        // target.
        assertTrue(device.await(() -> last(DOWNLOADER + "ERROR") != null, 10000));
        assertFalse(file.exists());

        sent.clear();
        // A CANCEL with no download running still answers CANCELLED as its first broadcast and
        // stops the service.
        device.app.startService(new Intent("com.zennerel.lagunatalpilihan.FileDownloader.action.CANCEL", null,
                device.app, FileDownloader.class));
        device.pump();
        assertEquals(DOWNLOADER + "CANCELLED", sent.get(0).getAction());
        assertTrue(shadowOf(device.service(FileDownloader.class)).isStoppedBySelf());
    }

    /** Downloads the url through AudioCacheService and returns the DOWNLOADED broadcast. */
    private Intent download(String url) {
        device.app.startService(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(FROM_URI, url));
        // Waits up to 10 seconds; the assertion fails the test if DOWNLOADED never arrives.
        assertTrue(device.await(() -> last(AudioCacheService.ACTION_DOWNLOADED) != null, 10000));
        return last(AudioCacheService.ACTION_DOWNLOADED);
    }

    /** Binds AudioCacheService as the screens do and returns the service from its binder. */
    private AudioCacheService bind() {
        Intent intent = command(AudioCacheService.ACTION_START);
        // Robolectric's bindService hands out only a binder registered for the component, so the
        // binder comes from the same instance Device holds; pump then delivers intents to the
        // service the caller uses.
        shadowOf(device.app).setComponentNameAndServiceForBindService(new ComponentName(device.app, AudioCacheService.class),
                device.service(AudioCacheService.class).onBind(intent));
        // A one-slot array lets the anonymous callback pass the service back out.
        AudioCacheService[] bound = new AudioCacheService[1];
        device.app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to the service, which is unwrapped here.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper and runs only when pump idles it.
        device.pump();
        assertEquals(device.service(AudioCacheService.class), bound[0]);
        return bound[0];
    }

    private Intent command(String action) {
        // An explicit intent for AudioCacheService carrying the given action, as the screens send
        // it.
        return new Intent(action, null, device.app, AudioCacheService.class);
    }

    /**
     * Scans every broadcast and keeps the latest match, or null if none matched.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : sent) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Returns the earliest broadcast whose action is any of those given, or null.
     */
    private Intent first(String... actions) {
        for (Intent intent : sent) {
            if (Arrays.asList(actions).contains(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Collects, in order, the EXTRA_STATUS values of STATUS broadcasts whose EXTRA_FILE equals
     * url.
     */
    private List<String> statuses(String url) {
        List<String> found = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.getAction().equals(AudioCacheService.ACTION_STATUS) && url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                found.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return found;
    }
}
