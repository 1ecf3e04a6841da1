/*
 * Runs an Android service that keeps a map of audio items keyed by source URI and hands slow work
 * to three helper services: FileDownloader fetches files, AudioCacheSaver writes the map to a
 * named file, and AudioCacheLoader reads one back. Requests arrive as start intents in
 * onStartCommand or as direct calls through the binder. Each helper answers by broadcast to an
 * inner receiver, which updates the map and rebroadcasts under this class's ACTION_ names.
 * Switching files saves the loaded one first and loads the pending name only after that save
 * reports back. onDestroy unregisters the receivers, saves once more and drops the map.
 */
package com.zennerel.lagunatalpilihan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheServiceHandle itself so a bound client can treat the service as the cache; most
 * interface methods forward to the cache field and return an empty value such as "", false, NONE
 * or CacheItem.empty() while that field is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheServiceHandle {

    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are recognised but do nothing besides
     * getting the service running.
     */
    public static final String ACTION_START = "com.zennerel.lagunatalpilihan.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.zennerel.lagunatalpilihan.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.zennerel.lagunatalpilihan.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.zennerel.lagunatalpilihan.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.zennerel.lagunatalpilihan.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.zennerel.lagunatalpilihan.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends to clients; each carries some of the EXTRA_
     * keys below plus the DEFAULT category.
     */
    public static final String ACTION_DOWNLOADED = "com.zennerel.lagunatalpilihan.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.zennerel.lagunatalpilihan.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_ALREADY_IN_CACHE = "com.zennerel.lagunatalpilihan.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_CANCELLED = "com.zennerel.lagunatalpilihan.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_STATUS = "com.zennerel.lagunatalpilihan.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_SAVED = "com.zennerel.lagunatalpilihan.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.zennerel.lagunatalpilihan.AudioCache.broadcast.LOADED";
    public static final String ACTION_DELETED = "com.zennerel.lagunatalpilihan.AudioCache.broadcast.DELETED";
    public static final String ACTION_ERROR = "com.zennerel.lagunatalpilihan.AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared by the intents sent to helper services and by outgoing broadcasts; one key
     * can hold different things in different messages, for example EXTRA_FILENAME holds a cache
     * file name in broadcastCancelled.
     */
    public static final String EXTRA_AUTOPLAY = "com.zennerel.lagunatalpilihan.extra.AUTOPLAY";
    public static final String EXTRA_FROM_URI = "com.zennerel.lagunatalpilihan.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.zennerel.lagunatalpilihan.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.zennerel.lagunatalpilihan.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.zennerel.lagunatalpilihan.extra.STATUS";
    public static final String EXTRA_AUDIO_CACHE = "com.zennerel.lagunatalpilihan.extra.AUDIO_CACHE";
    public static final String EXTRA_FILE = "com.zennerel.lagunatalpilihan.extra.FILE";
    public static final String EXTRA_FILENAME = "com.zennerel.lagunatalpilihan.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.zennerel.lagunatalpilihan.extra.ERROR_MESSAGE";

    /**
     * Cache file name used by ACTION_SAVE_CACHE and ACTION_LOAD_CACHE when the intent carries no
     * EXTRA_FILENAME or an empty one.
     */
    public static final String DEFAULT_CACHE_FILENAME = "com.zennerel.lagunatalpilihan_cache.dat";

    // Keys shared with FileDownloader, AudioCacheSaver and AudioCacheLoader.
    private static final String EXTRA_ACCEPT_HEADER = "com.zennerel.lagunatalpilihan.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zennerel.lagunatalpilihan.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Action of the intent sent to FileDownloader to stop the download of one URI.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.zennerel.lagunatalpilihan.FileDownloader.action.CANCEL";
    /**
     * Result actions the helper services broadcast; the inner receivers filter on these and
     * translate them into the public ACTION_ broadcasts.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.zennerel.lagunatalpilihan.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.zennerel.lagunatalpilihan.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_CANCELLED = "com.zennerel.lagunatalpilihan.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.zennerel.lagunatalpilihan.FileDownloader.broadcast.ERROR";
    private static final String SAVER_SAVED = "com.zennerel.lagunatalpilihan.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.zennerel.lagunatalpilihan.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.zennerel.lagunatalpilihan.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED = "com.zennerel.lagunatalpilihan.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_CANCELLED = "com.zennerel.lagunatalpilihan.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.zennerel.lagunatalpilihan.AudioCacheLoader.broadcast.ERROR";

    /**
     * Optional client callback; each status change the map reports reaches it after the
     * ACTION_STATUS broadcast has been sent.
     */
    private CacheServiceHandle.CacheListener listener;

    private final Handler handler = new Handler();

    /**
     * Name of the cache file whose contents are in the map; it stays empty until a load completes,
     * which makes switchCache load directly instead of saving first.
     */
    private String loadedFileName = "";
    /**
     * Cache file to load once the running save finishes; empty means no switch is waiting.
     */
    private String pendingFileName = "";
    /**
     * Names currently handed to AudioCacheLoader and AudioCacheSaver; a second request for the
     * same name is dropped while it is set, and the matching receiver clears it when a result for
     * that name arrives.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * Set when a save or load starts and cleared together with the names above.
     */
    private boolean saving;
    private boolean loading;

    /**
     * Created and registered in onCreate, unregistered and set to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * From Android 13 (TIRAMISU) a context-registered receiver takes an export flag, and
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; older versions lack that
     * overload, so the two-argument form is used there.
     */
    private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheSaver with the whole map and a target name. Nothing happens for a null or
     * empty name, a null map, or a name already being saved: two calls with "a.dat" before the
     * first result arrives start only one save. The result comes back through
     * AudioCacheSaverReceiver, which clears savingFileName.
     */
    private void startCacheSave(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is put in the intent as an AudioCacheMap, so the field must hold that
                // class whenever a save starts.
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                intent.putExtra(EXTRA_FILENAME, fileName);
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    /**
     * Created with the service so calls before onCreate still find a map; onCreate replaces it
     * only if null or the shared EMPTY instance, a completed load replaces it with the map
     * parceled by AudioCacheLoader, and onDestroy sets it to null.
     */
    private CacheServiceHandle cache = new AudioCacheMap();

    @Override
    public final CacheItem getItem(final String id) {
        return cache != null ? cache.getItem(id) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    /**
     * Stores the callback only; the map's own listener, attached in onCreate and again after each
     * load, forwards to it.
     */
    @Override
    public final void setListener(final CacheServiceHandle.CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The setters here write straight into the map and do nothing while it is null; whether they
     * raise a status callback is up to the map.
     */
    @Override
    public final void setProgress(final String id, final int progress) {
        if (cache != null) cache.setProgress(id, progress);
    }

    @Override
    public final void setProgressStatus(final String id, final int progress, final CacheItem.CacheItemState status) {
        if (cache != null) cache.setProgressStatus(id, progress, status);
    }

    @Override
    public final void setStatus(final String id, final CacheItem.CacheItemState status) {
        if (cache != null) cache.setStatus(id, status);
    }

    @Override
    public final void setPath(final String id, final String path) {
        if (cache != null) cache.setPath(id, path);
    }

    @Override
    public final void setDownloaded(final String id, final boolean downloaded) {
        if (cache != null) cache.setDownloaded(id, downloaded);
    }

    // Download a file.
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        // Returns true when the file is already cached on disk or a download was started, and
        // false for a null or empty URI, a null map, or when ConnectionChecker reports offline.
        // The do/while(false) block lets the guards exit with break, as in the other methods built
        // the same way.
        boolean status = false;
        do {
            if (cache == null || fromUri == null || fromUri.length() <= 0) {
                break;
            }

            boolean alreadyCached = false;
            // With overwrite set the cache lookup is skipped and a fresh download starts if
            // online; without it, an entry that isCached but whose file is missing from disk also
            // falls through to a new download.
            if (!overwrite) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        // Worked case: URI u is cached at path p and p exists, so its status
                        // becomes READY, ACTION_ALREADY_IN_CACHE is broadcast with u, p and the
                        // autoplay flag, the method returns true and no download starts.
                        status = alreadyCached = true;
                        cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                        final Intent intent = new Intent();
                        intent.setAction(ACTION_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH, path);
                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        sendBroadcast(intent);
                    }
                }
            }
            if (!alreadyCached) {
                if (ConnectionChecker.isOnline()) {
                    // Create a directory to hold the downloaded files.
                    cache.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
                    // The directory has to exist before FileDownloader writes into it; mkdirs also
                    // creates missing parents and leaves an existing directory alone.
                    new File(cache.getCacheDirPath()).mkdirs();
                    // The map generates the target path and stores it before the intent is built,
                    // so the TO_PATH extra reads back the stored value.
                    final String generatedPath = cache.generatePath(fromUri);
                    cache.setPath(fromUri, generatedPath);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                    // FileDownloader is asked for audio content and given text/html as a type to
                    // refuse; the overwrite extra sent to it is false whatever the caller passed.
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    intent.putExtra(EXTRA_OVERWRITE, false);

                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                    startService(intent);
                    // True here means only that the download was handed off; the outcome arrives
                    // later through FileDownloaderReceiver.
                    status = true;
                }
            }
        } while (false);
        return status;
    }

    /**
     * Sends ACTION_ERROR with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, for failures without
     * a known URI or message: save and load errors and downloader errors that came without a
     * message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Sends ACTION_STATUS with the state's enum name, for example "DOWNLOADING", and the URI in
     * EXTRA_FILE; called by the map listener for each status change it reports.
     */
    final void broadcastStatus(final String fromUri, final CacheItem.CacheItemState status) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(final String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    @Override
    public final boolean isCached(final String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheItemState getStatus(final String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheItemState.NONE;
    }

    @Override
    public final String getPath(final String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getDisplayName(final String fromUri) {
        return cache != null ? cache.getDisplayName(fromUri) : "";
    }

    /**
     * Returns the path the map generates for the URI; download stores such a path with setPath
     * before starting the downloader.
     */
    @Override
    public final String generatePath(final String fromUri) {
        return cache != null ? cache.generatePath(fromUri) : "";
    }

    /**
     * Starts AudioCacheLoader for a file unless the name is null or empty, the map is null, or
     * that same file is already loading. The loaded map only replaces the current one when
     * LOADER_LOADED arrives with a matching name.
     */
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);

            // The pending request is the one now being loaded.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches the service to another cache file; the name must not be null. With nothing loaded
     * it loads at once, with another file loaded it saves that one first and parks the new name,
     * and naming the loaded file again clears any pending switch. Example: a.dat is loaded,
     * switchCache("b.dat") sets pendingFileName to b.dat and saves a.dat; the save's result then
     * starts loading b.dat.
     */
    public final void switchCache(final String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else {
                if (!fileName.equals(loadedFileName)) {
                    // Wait first until the current cache is saved.
                    pendingFileName = fileName;
                    // If a save of loadedFileName is already running, startCacheSave skips this
                    // one, and the running save's result still loads the pending name.
                    startCacheSave(loadedFileName);
                } else {
                    // Attempt to reset the currently loaded cache. Ignore the request.
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Only an entry in state DOWNLOADING gets a cancel intent sent to FileDownloader; for QUEUED
     * and every other state the call does nothing. The CANCELLED result then sets the state in
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheItemState state = cache.getStatus(fromUri);
            if (state != CacheItem.CacheItemState.QUEUED) {
                if (state == CacheItem.CacheItemState.DOWNLOADING) {
                    // The intent names both the cancel action and the FileDownloader class, so it
                    // reaches that service's onStartCommand with the URI to stop.
                    final Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false for a null or empty URI, a null map, when offline, or when the URI is not
     * cached; otherwise true, even before the background delete has finished or when the stored
     * path is empty. An existing file is removed on a DeleteTask, a missing one only resets the
     * entry.
     */
    public final boolean deleteFile(final String fromUri) {
        boolean status = false;
        do {
            if (cache == null || fromUri == null || fromUri.length() <= 0 || (!ConnectionChecker.isOnline())) {
                break;
            }
            if (cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // Delete.
                        new DeleteTask(new DeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(final boolean success) {
                                do {
                                    if (success) {
                                        // After a delete, the entry stays in the cache as READY
                                        // but is no longer marked downloaded. A service destroyed
                                        // meanwhile has no cache left to mark.
                                        if (cache != null) {
                                            cache.setDownloaded(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                                        }
                                        AudioCacheService.this.broadcastDeleted(fromUri, path);
                                    } else {
                                        final String errorString = getString(R.string.unable_to_delete_file, path);
                                        AudioCacheService.this.broadcastError(fromUri, errorString);
                                    }
                                } while (false);
                                return;
                            }
                        }).execute(path);
                    } else {
                        // Some weird error; just reset the cache status.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                    }
                }
                status = true;
            }
        } while (false);
        return status;
    }

    /**
     * Broadcast for a finished delete, carrying the source URI and the removed file's path.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * Error broadcast for a known URI together with a readable message.
     */
    final void broadcastError(final String fromUri, final String errorString) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorString);
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load; the value passed is a cache file name and travels in
     * EXTRA_FILENAME.
     */
    final void broadcastCancelled(final String fromUri) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Binding returns a ServiceBinder around this service so clients can call the
     * CacheServiceHandle methods directly.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<CacheServiceHandle>(this);
    }

    /**
     * Returning true makes Android call onRebind instead of onBind when clients bind again after
     * all had unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Sets up the map listener and the three receivers; the receivers use the map without null
     * checks, which holds because they are registered here and unregistered in onDestroy before
     * the map is cleared.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Each status change the map reports becomes an ACTION_STATUS broadcast and then reaches
        // the client listener, if one is set.
        cache.setListener(new CacheServiceHandle.CacheListener() {
            @Override
            public final void onStatusChanged(final String id, final CacheItem.CacheItemState status) {
                broadcastStatus(id, status);
                if (listener != null) {
                    listener.onStatusChanged(id, status);
                }
            }
        });

        // Each filter lists the result actions of one helper service, so each receiver only sees
        // that helper's broadcasts.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // Registering the saver and loader receivers also resets their in-progress state,
                // so no earlier name blocks the first save or load.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Receivers go first so no helper result can touch the map after it is cleared; the save state
     * is reset too, which lets the final startCacheSave go through even if a save of the same file
     * was running.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Saves the loaded cache one last time, and with nothing loaded the empty name makes this
        // do nothing. It has to run before the map is set to null, and its result broadcast is no
        // longer received here.
        startCacheSave(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        // From here on the delegating methods return their defaults and download, deleteFile and
        // the cache-file methods do nothing; a DeleteTask still running finds the map null.
        cache = null;
    }

    /**
     * Dispatches one start intent by its action, which the intent is expected to carry. Missing
     * file names fall back to DEFAULT_CACHE_FILENAME, and START and SET_ITEM only make sure the
     * service is running.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        do {
            if (action.equals(ACTION_START)) {
                break;
            }
            if (action.equals(ACTION_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() == 0) fileName = DEFAULT_CACHE_FILENAME;
                startCacheSave(fileName);
                break;
            }
            if (action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() == 0) fileName = DEFAULT_CACHE_FILENAME;
                loadCache(fileName);
                break;
            }
            if (action.equals(ACTION_SET_ITEM)) {
                break;
            }
            if (action.equals(ACTION_DOWNLOAD)) {
                download(intent.getStringExtra(EXTRA_FROM_URI),
                        intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                        intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                break;
            }
            if (action.equals(ACTION_DELETE)) {
                deleteFile(intent.getStringExtra(EXTRA_FROM_URI));
                break;
            }
        } while (false);

        // With START_NOT_STICKY the system does not recreate a killed service just to call this
        // again with a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader results into map updates and public broadcasts. Results for URIs the
     * map does not contain are ignored, for example after a different cache file has been loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            do {
                // DOWNLOADING marks the entry and rebroadcasts with its target path.
                if (DOWNLOADER_DOWNLOADING.equals(action)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(EXTRA_TO_PATH, toPath);
                        sendBroadcast(broadcast);
                    }
                }
                if (DOWNLOADER_DOWNLOADED.equals(action)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // A finished file is flagged downloaded and set to DOWNLOADED, and the
                        // autoplay flag from the original request comes back through the
                        // downloader so clients can start playback.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_DOWNLOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(EXTRA_TO_PATH, toPath);
                        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
                        sendBroadcast(broadcast);
                    }
                    break;
                }
                if (DOWNLOADER_CANCELLED.equals(action)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                        // A cancelled download only changes the state; no ACTION_CANCELLED is sent
                        // for downloads.
                        cache.setStatus(fromUri, CacheItem.CacheItemState.CANCELLED);
                    }
                    break;
                }
                if (DOWNLOADER_ERROR.equals(action)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheItemState.ERROR);
                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // Without a message the generic broadcastError is used, which leaves out
                        // the URI as well.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcast.putExtra(EXTRA_FILE, fromUri);
                            sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                    break;
                }
            } while (false);
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result for the name in savingFileName counts; saved,
     * cancelled and error all end the save and then start loading any pending file, so a switch
     * goes ahead even when the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            do {
                if (SAVER_SAVED.equals(action)) {
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    if (fileName != null && fileName.equals(savingFileName)) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcast);
                        saving = false;
                        savingFileName = "";
                        // This is the second half of switchCache: the parked name is loaded only
                        // now that the old cache has been written.
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                    break;
                }
                if (SAVER_CANCELLED.equals(action)) {
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    if (fileName != null && fileName.equals(savingFileName)) {
                        broadcastCancelled(fileName);
                        saving = false;
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                    break;
                }
                if (SAVER_ERROR.equals(action)) {
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    if (fileName != null && fileName.equals(savingFileName)) {
                        broadcastError();
                        saving = false;
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                    break;
                }
            } while (false);
        }
    }

    /**
     * Handles AudioCacheLoader results for the name in loadingFileName; results for other names
     * are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            do {
                if (LOADER_LOADED.equals(action)) {
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        loadedFileName = fileName;
                        // The parceled map from the loader replaces the current one as a whole, so
                        // entries and states held before are no longer reachable.
                        cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // The listener attached in onCreate belongs to the previous map, so status
                        // forwarding is attached again on the new one.
                        cache.setListener(new CacheServiceHandle.CacheListener() {
                            @Override
                            public final void onStatusChanged(final String id, final CacheItem.CacheItemState status) {
                                broadcastStatus(id, status);
                                if (listener != null) {
                                    listener.onStatusChanged(id, status);
                                }
                            }
                        });
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcast);
                        loading = false;
                        loadingFileName = "";
                    }
                    break;
                }
                if (LOADER_CANCELLED.equals(action)) {
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // A cancelled or failed load leaves loadedFileName and the map as they
                        // were.
                        broadcastCancelled(fileName);
                        loading = false;
                        loadingFileName = "";
                    }
                    break;
                }
                if (LOADER_ERROR.equals(action)) {
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loading = false;
                        loadingFileName = "";
                    }
                    break;
                }
            } while (false);
        }
    }
}
