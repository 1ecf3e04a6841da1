package com.zennerel.lagunatalpilihan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager, responsible for loading playlists stored in a file, expanding playlists
 * and saving playlists to a file.
 * The playlist manager always runs in an IntentService.
 *
 */
public class Audio219443_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED ="com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED ="com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED ="com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED ="com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR ="com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.zennerel.lagunatalpilihan.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.zennerel.lagunatalpilihan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zennerel.lagunatalpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.zennerel.lagunatalpilihan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.zennerel.lagunatalpilihan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zennerel.lagunatalpilihan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zennerel.lagunatalpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zennerel.lagunatalpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zennerel.lagunatalpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PREFS_FILE = "com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager";
    /**
     * The status is kept in preferences so the static readers can check it without a service
     * instance, and it outlasts the service.
     */
    public static final String KEY_STATUS = "STATUS";
    // The current playlist is static so it can be reached without a service instance, through
    // this manager's static methods.
    private static Playlist currentPlaylist;
    // Tells that the user cancelled the operation (set in onStartCommand).
    private volatile boolean cancelled;
    /**
     * This field is volatile because it is written on the worker thread and read in onDestroy on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Required public constructor; services are to be instantiated by calling
     * Context.startService().
     *
     */
    public Audio219443_PlaylistManager() {
        super("Audio219443_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Access to the playlist (as it is static, no playlist manager object needs to
     * exist)
     *
     * @return Reference to the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a file and returns it.
     *
     * @param fileName - File to load the playlist from.
     * @param maxAgeMillis - Maximum age of the playlist (in milliseconds), so that files that
     *                       are too old are refused. (1 day = 24 * 60 * 60 * 1000 millisecs)
     *
     * @return Playlist, or null on error.
     *         The error can be an IOException, a FileNotFoundException, or a file too old.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                // The time is taken before the header is read, so the age is measured from when
                // the load started.
                long now = System.currentTimeMillis();
                // Load the header
                loader.loadHeader(this, fileName);
                // When the loader is cancelled, no status is set here. The status stays whatever
                // the caller set, and null is returned.
                if ( ! (loader.isCancelled() || loader.hasFailed()) ) {
                    long age = now - loader.timestamp;
                    // Refuses a file newer than "now" or older than the maximum
                    if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the playlist manager's status, without instantiating it.
     *
     * @param context - Context to read the preferences from.
     *
     * @return The manager's status. (returns UNKNOWN if the preferences cannot be reached or if
     *                                 no operation has been done so far)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings
                = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            // Stored values only ever come from status.name(). Renaming a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException for a value stored earlier.
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current playlist. (as it is static, no playlist manager object needs to
     * exist)
     * Does not affect any playlist that already exists, nor its file if there is one,
     * it only makes the playlist manager "forget" the one that was in memory.
     *
     * @param playlist - Playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to a file.
     *
     * @param playlist - Playlist
     * @param fileName - Name of the file to save it in
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean wasOK = false;
        // A null or empty file name skips the save and ends as ERROR_SAVING with an error
        // broadcast.
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so cancelling or destroying the service reaches this
            // loader. onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    wasOK = true;
                    setStatus(PlaylistStatus.SAVED);
                    // send the playlist saved broadcast
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    // A broadcast intent only matches filters that list all of its categories, so
                    // receivers have to declare CATEGORY_DEFAULT.
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An IOException from save also ends up here.
        if ( ! wasOK ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the status and stores it in the preferences.
     *
     * @param status - The status to set and store
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings
                = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(KEY_STATUS, status.name());
                // persist now
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sends a broadcast when an error occurs.
     *
     * @param fileName - Name of the file, or null if n/a
     * @param playlistId - id of the playlist, or null if n/a
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status that the caller has just set.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Tells whether an expansion is running at this moment.
     *
     * @param context - Context to read the preferences from.
     *
     * @return status equal to EXPANDING?
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Tells whether either a load or an expansion is running at this moment.
     *
     * @param context - Context to read the preferences from.
     *
     * @return status equal to LOADING or EXPANDING?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Tells whether either a save or an expansion is running at this moment.
     *
     * @param context - Context to read the preferences from.
     *
     * @return status equal to SAVING or EXPANDING?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Even if the cancel action was not called, cancel when destroyed
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // By default a playlist older than one day (86,400,000 ms) is refused.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Counted as cancelled if the service, the loader or the expander was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // send the playlist loaded broadcast
                            Intent intentPlaylist = new Intent();
                            intentPlaylist.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            intentPlaylist.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(intentPlaylist);
                        }
                    } else {
                        // Send the playlist error broadcast
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why the load failed.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // A local copy is taken so the whole expansion uses one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Ids of the resources with the files, titles, descriptions and track types
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off. A missing one (null) still follows the
                    // flag and is then refused by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = ( "".equals(fileName) ? false
                                                     : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                              false) );
                    // This flag is only checked before the expansion starts. A cancel during
                    // expansion goes through expander.cancel() and is checked below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy the playlist's header fields to the expander
                                expander.title = playlistToExpand.title;
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.version = playlistToExpand.version;
                                expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // send the playlist expanded broadcast
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // so receivers see it.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        // Saving then moves the stored status on from EXPANDED to SAVING and then
                        // to SAVED or ERROR_SAVING, and sends a second broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else if (!cancelled || expander != null) {
                        // A cancel flagged before the start was reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored first so that a missing playlist or file name still ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // does nothing, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles the cancel request before the IntentService puts the Intent in the queue,
     * so that it can interrupt the operation in progress.
     *
     * @param intent - Intent from startCommand
     * @param flags - passed to the IntentService
     * @param startId - passed to the IntentService
     *
     * @return Value returned by the IntentService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here because onStartCommand runs on the main thread while
        // onHandleIntent runs queued intents one at a time on the worker thread. A cancel that
        // waited in the queue would only run after the load or expansion it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Cancelled
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stop the service
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
