/*
 * Playback is a small state machine. playCurrent loads a fresh MediaPlayer and sets Preparing, and
 * onPrepared starts it and sets Playing. pause and resume switch between Playing and Paused. stop,
 * completion with nowhere to advance, or an error leads to Stopped. Every new track replaces the
 * player, and the listener callbacks compare against the current player so late callbacks from a
 * replaced one are ignored. After a failure the service moves to the next track after a delay,
 * until every track has failed in a row.
 */
package com.zennerel.lagunatalpilihan;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one Playlist through a MediaPlayer. The
 * activities hand the list over with setPlaylist (the object is shared from then on) and send the
 * commands as intents whose actions getPlayAction() … getNextAction() return. Every change goes
 * out as a broadcast with CATEGORY_DEFAULT: STATE_CHANGED, POSITION_CHANGED (about once a second
 * while playing), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service {

    /** Player states; the STATE extra carries name(), so the constants keep this exact case. */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** Action of the bind intent; as a start command it does nothing. */
    public static final String ACTION_START = "com.zennerel.lagunatalpilihan.audio.action.START";
    /**
     * Commands. PLAY takes EXTRA_TRACK_INDEX, and any command may carry EXTRA_PLAYER_TYPE.
     */
    public static final String ACTION_PLAY = "com.zennerel.lagunatalpilihan.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.zennerel.lagunatalpilihan.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.zennerel.lagunatalpilihan.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.zennerel.lagunatalpilihan.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.zennerel.lagunatalpilihan.audio.action.NEXT";

    /**
     * STATE_CHANGED carries STATE, PLAYER_TYPE and CURRENT_ITEM. POSITION_CHANGED carries
     * SEEK_POSITION, NOW_PLAYING_TEXT_CHANGED carries NOW_PLAYING_TEXT, and ERROR carries
     * ERROR_MESSAGE. TRACK_CHANGED carries no extras.
     */
    public static final String ACTION_STATE_CHANGED = "com.zennerel.lagunatalpilihan.broadcast.STATE_CHANGED";
    public static final String ACTION_POSITION_CHANGED = "com.zennerel.lagunatalpilihan.broadcast.POSITION_CHANGED";
    public static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.zennerel.lagunatalpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String ACTION_TRACK_CHANGED = "com.zennerel.lagunatalpilihan.broadcast.TRACK_CHANGED";
    public static final String ACTION_ERROR = "com.zennerel.lagunatalpilihan.broadcast.ERROR";

    /**
     * Read by PLAY; -1 or any invalid index means the current track.
     */
    public static final String EXTRA_TRACK_INDEX = "com.zennerel.lagunatalpilihan.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.zennerel.lagunatalpilihan.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.zennerel.lagunatalpilihan.extra.STATE";
    /**
     * A Parcelable AudioItem, null before the first track is loaded.
     */
    public static final String EXTRA_CURRENT_ITEM = "com.zennerel.lagunatalpilihan.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = "com.zennerel.lagunatalpilihan.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.zennerel.lagunatalpilihan.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.zennerel.lagunatalpilihan.extra.ERROR_MESSAGE";

    /** Interval of the POSITION_CHANGED broadcasts while playing. */
    private static final long POSITION_INTERVAL_MS = 1000L;

    /** How long an error message stays in the title line before the next track is tried. */
    static final long ERROR_SKIP_DELAY_MS = 3000L;

    /**
     * Tracks that failed to play in a row. After a failure the next track is tried only while this
     * is below the list size; a track that starts playing sets it back to 0, and so do the
     * activities whenever they hand over a list or act on a track.
     */
    int errorCount;

    /**
     * Main-looper handler for the position ticks and the delayed skip after an error; onDestroy
     * removes all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shared with the activities. setState writes the playback state into it, and advance and
     * moveToPrevious move its cursor.
     */
    private Playlist playlist;
    /**
     * Null whenever no track is loaded; a new player is made for each track and never reused.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    /** Used while no playlist is held; otherwise the playlist's own mode counts. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** Last PLAYER_TYPE received, sent back with STATE_CHANGED. */
    private int playerType;

    /**
     * Set when a short loss of audio focus paused playback, so that regaining the focus resumes it.
     * Any command from the user, or setAutoResume(false), cancels that.
     */
    private boolean autoResume;

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder is made for every bind call, wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or action does nothing.
        final String action = (intent != null) ? intent.getAction() : null;
        if (action == null || ACTION_START.equals(action)) {
            // NOT_STICKY: if the process is killed, the service is not recreated until a new start
            // request arrives.
            return Service.START_NOT_STICKY;
        }
        // Without the extra, the last type received is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // A command replaces a pending skip after an error.
        handler.removeCallbacks(playNextAfterError);
        autoResume = false;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is missing, so play falls back to the current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // Still alive while an activity is bound; gone once the last one unbinds.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Guarded so that moveToPrevious is never called on an empty or absent list.
            if (playlist != null && playlist.size() > 0) {
                // At the first track (repeat OFF) the cursor stays, so that track starts over.
                playlist.moveToPrevious();
                // Always reloads, even when the same track is already playing.
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // At the end of the list with repeat OFF nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the position ticks and any pending skip before the player is released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        abandonAudioFocus();
        // Set directly instead of through setState, so no STATE_CHANGED is broadcast on destroy.
        state = PlaybackState.Stopped;
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list by reference (null allowed); what is playing goes on until the next command. */
    public void setPlaylist(final Playlist playlist) {
        // The service's own repeatMode is not pushed into the new list; from then on getRepeatMode
        // reports the list's mode.
        this.playlist = playlist;
    }

    /** The item last loaded into the player (kept after stop); null before the first track. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes from the network (a remote file or a live stream). */
    public boolean isStreaming() {
        // False before any track, because currentItem is null then.
        return currentItem != null && !currentItem.isAsset();
    }

    /** A track is prepared, so getDuration and getCurrentPosition are valid. */
    public boolean isTrackLoaded() {
        // Preparing is excluded because MediaPlayer rejects getDuration and getCurrentPosition
        // before preparation completes.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** The current item's title, its uri when it has none, or "" with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // May be null when the item has no uri either.
        return currentItem.uri;
    }

    /** Duration in ms, -1 when no track is loaded (a live stream may report -1 or 0 itself). */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** Seeks the loaded track (ms) and reports the new position; ignored with no track loaded. */
    public void seekTo(final int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            // Broadcasts the requested position at once, not the one the player ends up at.
            broadcastPosition(position);
        }
    }

    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        // Kept for when no list is held, and also written into the current list.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index, or the list's current track when index is not valid (the first one
     * when there is none). A paused track asked for again resumes where it was; one that is
     * already playing or preparing goes on.
     */
    private void play(int index) {
        // With an empty or missing list, PLAY is ignored and the state does not change.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 4 on a ten-track list plays track 4; with no
            // valid current index, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The cursor moves before the same-track check, so the list always shows the requested
        // index.
        playlist.setCurrentIndex(index);
        // Compared with isSameTrack, so a different item object with an equal uri, type and title
        // also counts as the same track.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playCurrent();
    }

    /**
     * Loads the list's current track into a new player and prepares it; onPrepared starts it. A
     * bundled track is read from the playlist's folder in the assets, anything else by its URL.
     */
    private void playCurrent() {
        // The old player is released first, so its late callbacks fail the mp == player check.
        releasePlayer();
        currentItem = (playlist != null) ? playlist.getCurrentItem() : null;
        // With no current item, playback stops instead of failing.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // TRACK_CHANGED and the new text go out before preparation starts, so screens update while
        // the track loads.
        sendBroadcast(newBroadcast(ACTION_TRACK_CHANGED));
        final Intent textIntent = newBroadcast(ACTION_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The player holds a partial wake lock while it plays, which needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        // Preparing is broadcast before setDataSource, so a source that fails gives Preparing and
        // then Stopped.
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                // The asset path is folder + "/" + uri: folder "music" and uri "a.mp3" open
                // "music/a.mp3". openFd requires the asset to be stored uncompressed.
                final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player keeps its own copy of the descriptor.
                    afd.close();
                }
            } else {
                // Remote files and live streams are both played by URL.
                player.setDataSource(currentItem.uri);
            }
            // Preparation runs asynchronously, so the main thread does not wait for buffering;
            // onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // IOException covers unreadable assets and sources; RuntimeException covers the
            // player's illegal-state, illegal-argument and security errors.
            fail("Cannot play " + getNowPlayingText() + ": " + e.getMessage());
        }
    }

    /**
     * One listener serves all players and tells the current one from stale ones by comparing with
     * the field.
     */
    private final PlayerListener playerListener = new PlayerListener();

    /** Callbacks of the current player; those of a player already replaced are ignored. */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(final MediaPlayer mp) {
            if (mp == player) {
                errorCount = 0;
                // Focus is requested for each track, right before start().
                requestAudioFocus();
                mp.start();
                setState(PlaybackState.Playing);
            }
        }

        /** Moves on by the repeat mode: ONE_TRACK plays the track again, ALL_TRACKS wraps, OFF stops at the end. */
        @Override
        public void onCompletion(final MediaPlayer mp) {
            if (mp == player) {
                // advance returns false when there is no track to move to.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                    playCurrent();
                } else {
                    // stop also gives up audio focus.
                    stop();
                }
            }
        }

        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            if (mp == player) {
                // what and extra are MediaPlayer's own codes and only go into the message.
                fail("Cannot play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
            }
            // Handled, so no completion follows.
            return true;
        }
    }

    /**
     * Drops the failed track, reports Stopped and then the message (the activities clear the title
     * on Stopped, so the message comes last), and counts the error. Unless every track of the list
     * has failed in a row, the next one is tried once the message has been shown for a while.
     */
    private void fail(final String message) {
        // Unlike stop, this does not abandon audio focus.
        releasePlayer();
        setState(PlaybackState.Stopped);
        final Intent intent = newBroadcast(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
        // Counted after the broadcasts. Example with three tracks that all fail: counts 1 and 2
        // schedule a skip and count 3 does not, so each track is tried once.
        errorCount++;
        if (playlist != null && errorCount < playlist.size()) {
            // Any command received through onStartCommand removes this before acting.
            handler.postDelayed(playNextAfterError, ERROR_SKIP_DELAY_MS);
        }
    }

    private final Runnable playNextAfterError = new Runnable() {
        @Override
        public void run() {
            // Uses MANUAL, so the skip follows the list's rules for a user's next; with repeat OFF
            // at the end of the list nothing more plays.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
    };

    private void pause() {
        // Only a playing track pauses; Preparing and Stopped are left alone.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Only reached with a prepared, paused player, both from play after the same-track check
        // and from focus regain.
        autoResume = false;
        requestAudioFocus();
        player.start();
        setState(PlaybackState.Playing);
    }

    /** Releases the player; the position goes back to unknown (-1). */
    private void stop() {
        releasePlayer();
        abandonAudioFocus();
        // currentItem is kept, so STATE_CHANGED still names the last track.
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            // release frees the native player; the field is nulled so isTrackLoaded and the
            // stale-callback check see no player.
            player.release();
            player = null;
        }
    }

    /** Records the state (also on the shared playlist), runs the position updates while playing and broadcasts it. */
    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The list carries the state too, so code that holds only the playlist can see it.
            playlist.playbackState = newState;
        }
        // Removed on every change, so at most one tick chain runs.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            // The first tick goes out at once, then one follows about every second.
            handler.post(positionUpdater);
        }
        final Intent intent = newBroadcast(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // May be null before the first track.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain stops by itself once the state leaves Playing.
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private void broadcastPosition(final int position) {
        final Intent intent = newBroadcast(ACTION_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(final String action) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * A short loss (a call, a notification) pauses and resumes when the focus comes back, unless
     * the user acted in between; a lasting loss only pauses.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume && state == PlaybackState.Paused) {
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss also cancels any earlier pending resume.
                autoResume = false;
                pause();
            } else if (state == PlaybackState.Playing) {
                pause();
                autoResume = true;
            }
        }
    };

    private void requestAudioFocus() {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Requested with AUDIOFOCUS_GAIN for the music stream; abandonAudioFocus passes the same
        // listener.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus() {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Uses the same listener instance, so the system can match it to the request.
        audioManager.abandonAudioFocus(focusListener);
    }
}
