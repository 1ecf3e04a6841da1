/*
 * Shows one audio playlist with play, pause, seek, previous, next, shuffle and repeat controls,
 * and drives a bound AudioService through start intents and direct calls. The list is either built
 * straight from resource arrays or loaded and expanded by Audio219227_PlaylistManager, which hands
 * it back through a static getter and a broadcast. onStart binds the player service and registers
 * three broadcast receivers, and onStop saves the list, unbinds and unregisters them, so the UI
 * follows the service only between those two calls. When the service holds a list that isSameAs
 * the local one, the two are merged into one object, so index, order and modes are shared.
 * Long-pressing a row offers tone setting (through a write-settings and storage permission chain),
 * sharing, a track info dialog and cache actions; repeat and shuffle modes persist in
 * SharedPreferences.
 */
package com.zennerel.lagunatalpilihan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio219227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
  
  /**
   * The group id of a context item selects the action; the item id carries the track position (see
   * populateTrackContextMenu and onContextItemSelected).
   */
  private static final int PLAYLIST_CONTEXT_MENU_PLAY = 15;
  /**
   * Groups 1 to 3 have the same values as the request types below, but they are separate codes:
   * onContextItemSelected maps each group to its request type by name, not by value.
   */
  private static final int PLAYLIST_CONTEXT_MENU_RINGTONE = 1;
  private static final int PLAYLIST_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int PLAYLIST_CONTEXT_MENU_TRACK_INFO = 6;
  private static final int PLAYLIST_CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int PLAYLIST_CONTEXT_MENU_SHARE = 4;

  // request types, also used as permission request codes
  private static final int RINGTONE = 1;
  private static final int NOTIFICATION_SOUND = 2;
  private static final int ALARM_SOUND = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * deferred tone request stored in pendingRequestType and pendingItemIndex.
   */
  private static final int TURN_ON_ALLOW_MODIFY_SETTINGS = 50;

  /**
   * Ids for the legacy showDialog API; onCreateDialog builds each dialog once and onPrepareDialog
   * refills it on every show, including after the activity is recreated.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * One preferences file shared by getRepeatMode, getShuffleMode and their setters, so the chosen
   * modes survive restarts and are applied to lists built later.
   */
  private static final String MAIN_ACTIVITY_PREFS_NAME = "com.zennerel.lagunatalpilihan.AudioActivity";
  private static final String PROPERTY_REPEAT_MODE = "REPEAT_MODE";
  /**
   * This key stores the shuffle mode (a ShuffleMode name), as setShuffleMode and getShuffleMode
   * show.
   */
  private static final String PROPERTY_PLAYLIST_MODE = "PLAYLIST_MODE";

  private static final String ACTIVITY_TYPE = "Audio";

  private static boolean enabledFlag = true;

  /**
   * Static, so every instance shares one helper; used only by isParentReachable.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  /**
   * True when the resource track list contains expandable entries; it decides whether the list
   * comes from the playlist manager, whether onRestart reloads it and whether onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * When true, onServiceConnected and refreshList start track 0; onCreate resets it to false.
   */
  private boolean refreshPending;
  private boolean retainingInstance;
  /**
   * Records that the refresh progress was requested while no refresh menu item existed yet;
   * onCreateOptionsMenu replays it, and it is kept across recreation.
   */
  private boolean progressPending;
  /**
   * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
   * false.
   */
  private boolean needRefresh;
  /**
   * serviceBound is set once the player service connects; serviceBinding is set as soon as
   * bindService is called, so onStart does not bind twice and onStop unbinds a binding that has
   * not connected yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheServiceBound;
  /**
   * Visibility to apply on the blinker's next tick; it starts false, so the first tick hides the
   * current time.
   */
  private boolean blinkOn = false;

  private int toolbarColor;
  /**
   * -1 in either field means no tone request is waiting. They carry the request type and row
   * across the asynchronous permission dialogs and the settings screen, and are reset once the
   * request is served, denied or cancelled.
   */
  private int pendingRequestType = -1;
  private int pendingItemIndex = -1;
  private PlaybackMode playerMode = PlaybackMode.STREAM;
  /**
   * Both colours are replaced by applyThemeColors, which onCreate calls before any icon is tinted.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private int lastRotation = -1;

  /**
   * Uri of the last live stream whose status fetch returned no data; isNewHtml compares against it
   * so the same stream is not fetched again. It is saved and restored with the instance state, and
   * volatile makes each write visible to reads on other threads.
   */
  volatile String lastHtml;

  /**
   * Contents of the track info dialog: written by showTrackInfo, applied to the views in
   * onPrepareDialog, and saved and restored so the dialog shows the same text after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Scroll offset of the description in the track info dialog; read from the live view in
   * onSaveInstanceState and reapplied by a posted scroll in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * -1 means not chosen yet; onCreate replaces it with StreamTypeLabels.getDefaultId, and it then
   * selects the generic label used when a share text would be empty.
   */
  int themeColor = -1;
  
  /**
   * True while the track info dialog is open; cleared by its OK button or by cancelling it.
   */
  boolean showingTrackInfo;

  /**
   * Item whose info is being fetched while the progress dialog is up; non-null after recreation
   * means the fetch is restarted. showTrackInfo and the cancel paths clear it.
   */
  AudioItem gettingTrackInfo;
  /**
   * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * Last text passed to setTrackTitle, saved so the title is restored after recreation; the
   * stopped-state handling compares it with the no_track string.
   */
  private String statusText;
  /**
   * Refresh menu item found in onCreateOptionsMenu; null while the menu is not built or has no
   * refresh entry, and then showRefreshAction only records the request.
   */
  private MenuItem refreshMenuItem;

  /**
   * The activity's list. onServiceConnected may swap it for the service's own instance when both
   * describe the same list, so changes made here then reach the service directly.
   */
  private Playlist playlist;

  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;

  /**
   * Cached title view. playTrack and onStop set it to null, and updateSeekBar only writes the
   * service's now-playing text while it is null, so that text is applied once per track or
   * restart.
   */
  private TextView titleText;

  // blinks the current time while playback is paused
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeText != null) {
        if (blinkOn) {
          currentTimeText.setVisibility(View.VISIBLE);
        } else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private ImageButton pauseButton;
  private ImageButton playButton;

  /**
   * Set in onServiceConnected and set to null in onDestroy; every use checks it first because it
   * is null before the first connection.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private AudioCacheService audioCacheService;
  private CacheServiceHandle cacheServiceHandle;

  /**
   * Background task that reconciles cache records with files and playback; onStop cancels it and
   * drops the reference.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Each flag gates both the context menu entry and the handler branch for it, so a disabled
   * action does nothing even if its menu item arrives.
   */
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  /**
   * Decides in onCreateOptionsMenu whether the share entry is pinned to the action bar or removed
   * from the menu.
   */
  private boolean shareInActionBar;

  /**
   * Layout inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * One toast reused by showToast, so a new message replaces the one on screen instead of queuing
   * behind it.
   */
  private Toast toast = null;

  /**
   * Created with the no-argument constructor while the activity is constructed, so it posts to the
   * main thread; the track info callbacks use it to touch dialogs from task callbacks.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Connection to the player service, shared by the binds in onStart and playTrack and by the
   * unbind in onStop.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder carries a reference to the service object; the casts assume the player service
      // returns a ServiceBinder.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // Runs after audioService is set, because updateSeekBar enables the bar only when the
      // service holds this activity's list.
      updateSeekBar();
      // Resumes the blinking time when the activity reconnects to a paused service.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      // Reconciles the two lists: a service with no tracks gets the local list, and a service
      // already holding the same list becomes the single shared instance, with the adapter rebound
      // to it.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
        } else {
          if (playlist.isSameAs(serviceList)) {
            // service and activity playlist are the same; use the one from the service
            playlist = serviceList;
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            // and re-bind adapter, because the playlist has changed
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        // A refresh requested before the service was connected plays from the first track now.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      } 
      // Icons are refreshed here because they depend on stored modes and on the service, which
      // only now is available.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
  };

  /**
   * Connection to the cache service; on connect it switches the service to this activity's own
   * cache file, so its records are kept apart from other lists.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheServiceHandle = null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.switchCache("Audio219227_cache.dat");
    }
  };

  /**
   * Compares every cache record of the playlist with the files on disk and with the player's
   * state, and returns whether any record changed so onPostExecute can redraw the rows once.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Must be set before execute; doInBackground dereferences it without a null check.
     */
    Audio219227 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;
      // Without a playlist or a connected cache service there is nothing to compare, and the
      // result is false.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean online = ConnectionChecker.isOnline();
        boolean onWifi = ConnectionChecker.isOnWifi();
        if (activity.audioService != null) {
          // Playback statuses are only written when the service is playing this list; otherwise
          // every PLAYING or STREAMING record is stale.
          boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (playlistPlaying) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // The empty item stands in for the current track when another list is playing, so
            // isSameTrack finds no current row.
            currentItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          // isCancelled is checked on every pass so onStop's cancel ends the loop early.
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  // A record marked downloaded is reset unless the device is online and the cached
                  // file exists; for example, offline with the file present still clears the flag.
                  if (!(online && activity.cacheFileExists(uri))) {
                    // the cached file is not available
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                CacheItem.CacheItemState status = cacheItem.state;
                // Queued entries are only started on Wi-Fi. Items that are not downloadable, or
                // whose trackType is a live stream, stay queued.
                if (onWifi && (status == CacheItem.CacheItemState.QUEUED)) {
                  // should download this file
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                } else if ((status == CacheItem.CacheItemState.PLAYING) || (status == CacheItem.CacheItemState.STREAMING)) {
                  // this file appears to be playing or streaming
                  if (!playlistPlaying) {
                    // but none of our playlist items is playing or streaming
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                    changed = true;
                  } else if (!isCurrent) {
                    // but this is not the current track
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's record mirrors the service: playing maps to STREAMING or
              // PLAYING by isStreaming, paused to PAUSED; a stopped service writes nothing.
              if (playlistPlaying && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (!(online && activity.cacheFileExists(uri))) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      // The flag is boxed because the task is declared with raw Object types.
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object result) {
      // Runs on the main thread, so notifying the adapter here is allowed; a cancelled task does
      // not touch the list.
      Boolean changed = (Boolean) result;
      if (isCancelled()) {
        return;
      }
      if (changed.booleanValue()) {
        if (activity.trackList != null) {
          RecyclerView.Adapter adapter = activity.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Updates the transport controls from player broadcasts; onStart registers it and onStop
   * unregisters it.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts about another list, or arriving while no service is connected, are ignored so
      // they do not overwrite this screen.
      if (!isPlaylistPlaying()) {
        return;
      }
      String action = intent.getAction();
      if ("com.zennerel.lagunatalpilihan.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.zennerel.lagunatalpilihan.extra.STATE");
        // The extra must name a PlaybackState constant; valueOf throws for any other string,
        // including null.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // A new track is loading: show its title, show the pause button, stop blinking and reset
          // the position to 0.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            if ((blinker != null) && (currentTimeText != null)) {
              blinker.stop();
              currentTimeText.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updateSeekBar();
            updateControls(true);
            if ((blinker != null) && (currentTimeText != null)) {
              blinker.stop();
              currentTimeText.setVisibility(View.VISIBLE);
            }
            break;
          // Pausing shows the play button and blinks the current time until the next state change.
          case Paused:
            updateControls(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          // The seek bar may have been dropped by onStop, so it is looked up again before being
          // reset.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updateControls(false);
            if ((blinker != null) && (currentTimeText != null)) {
              blinker.stop();
              currentTimeText.setVisibility(View.VISIBLE);
            }
            // A stopped player clears the title, except when the title already reads no_track.
            if ((statusText != null) && !statusText.equals(Audio219227.this.getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // Rows show per-track playing state, so every state change redraws the list.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.zennerel.lagunatalpilihan.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra yields position 0; the bar and the time label move together.
          int position = intent.getIntExtra("com.zennerel.lagunatalpilihan.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.zennerel.lagunatalpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newNowPlayingText = intent.getStringExtra("com.zennerel.lagunatalpilihan.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string; a real title arriving while the service is
        // stopped is blanked, matching the Stopped case above.
        if ((newNowPlayingText == null) || (newNowPlayingText.length() == 0)) {
          newNowPlayingText = Audio219227.this.getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(Audio219227.this.getString(R.string.no_track))) {
          newNowPlayingText = "";
        }
        setTrackTitle(newNowPlayingText);
      } else if ("com.zennerel.lagunatalpilihan.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.zennerel.lagunatalpilihan.broadcast.ERROR".equals(action)) {
        // A null message leaves the current title as it is.
        String msg = intent.getStringExtra("com.zennerel.lagunatalpilihan.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Updates the seek bar and time label, then posts itself again after 1000 ms for as long as the
   * service reports playing; once playback stops, the chain ends after one last update.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
    if (audioService != null) {
      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        // -1 means the service has no position; the bar gets -1 and the label shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zennerel.lagunatalpilihan.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.zennerel.lagunatalpilihan.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the results of the playlist manager: a loaded or expanded list replaces the local one,
   * a list that could not be loaded triggers an expansion, and errors end the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Must be computed before playlist is replaced below, because isSameAs() compares the
        // service's list with the old local list. A service with no playlist yet also counts, so
        // it is handed the loaded list.
        boolean playlistPlaying = (audioService != null) &&
            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        // keep the current repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Modes come from preferences rather than the loaded list, so a saved list cannot change
        // the user's current choice.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager returns its result through this static holder; the broadcast only signals
        // that it is ready.
        Playlist loaded = Audio219227_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Called before refreshList so that the current track index taken over from the service
          // is already set when the rows are drawn.
          synchronizePlaylists(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A freshly loaded list is written back through the manager, which resets the saved
          // copy's age.
          savePlaylist();
          // Only a service that had no list or held this same list receives the new one; a service
          // playing something else is left alone.
          if (playlistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          updateSeekBar();
          // A paused service playing this list resumes the blinking time after the list is
          // replaced.
          if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // refresh the playlist
        expandPlaylist();
      } else if ("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same merge as for a loaded list, except that nothing is saved here, because
        // expandPlaylist asks the manager to save after expanding.
        boolean playlistPlaying = (audioService != null) &&
            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        // keep the current repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio219227_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          synchronizePlaylists(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playlistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        // The refresh progress ends even when no expanded list was returned.
        hideRefreshAction();
      } else if ("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant, since valueOf throws otherwise;
        // only ERROR_EXPANDING has a handler, which ends the refresh progress.
        String status = intent.getStringExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus s = PlaylistStatus.valueOf(status);
          switch (s) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
          }
        }
      }
    }
  }

  /**
   * Negative positions, such as a row that no longer has an adapter position, are ignored.
   */
  @Override
  public void onTrackClick(int position) {
    if (position >= 0) {
      playTrack(position);
    }
  }

  /**
   * The track position becomes the item id of every entry and the group selects the action, so
   * onContextItemSelected needs no other state to find the row.
   */
  @Override
  public void populateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      // An invalid index yields an empty menu with no header.
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(PLAYLIST_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
          // A null item gets a generic header and no track info entry, but the tone and share
          // entries are still offered.
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with telephony; setAsSound checks this again.
        if (ringtoneEnabled && hasPhone()) {
          menu.add(PLAYLIST_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(PLAYLIST_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(PLAYLIST_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(PLAYLIST_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Decodes the group into an action and the item id into a track row. Tone actions pass through
   * the write-settings and storage permission checks before setAsSound; the download and delete
   * actions call the cache service directly when it is connected and fall back to a service intent
   * otherwise.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    // The item id is the track position. -1 marks an item not built by populateTrackContextMenu and goes
    // to the superclass.
    int position = item.getItemId();
    // -1 marks an entry this activity did not build.
    if (position != -1) {
      switch (item.getGroupId()) {
        case PLAYLIST_CONTEXT_MENU_RINGTONE:
          if (ringtoneEnabled) {
            // Writing a system tone needs the write-settings permission first; without it the
            // request is stored and the user is sent to the settings screen, and the storage
            // permission is checked afterwards.
            if (canWriteSettings()) {
              saveWithPermission(RINGTONE, position);
            } else {
              requestWriteSettingsThen(RINGTONE, position);
            }
          }
          break;
        case PLAYLIST_CONTEXT_MENU_NOTIFICATION_SOUND:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              saveWithPermission(NOTIFICATION_SOUND, position);
            } else {
              requestWriteSettingsThen(NOTIFICATION_SOUND, position);
            }
          }
          break;
        case PLAYLIST_CONTEXT_MENU_ALARM_SOUND:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              saveWithPermission(ALARM_SOUND, position);
            } else {
              requestWriteSettingsThen(ALARM_SOUND, position);
            }
          }
          break;
        case PLAYLIST_CONTEXT_MENU_SHARE:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(position);
              if (selectedItem != null) {
                // An item that yields no text falls back to the generic label chosen by
                // themeColor.
                String shareText = getListeningToText(selectedItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, StreamTypeLabels.getLabel(Audio219227.this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case PLAYLIST_CONTEXT_MENU_TRACK_INFO:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              // Setting gettingTrackInfo before showDialog matters: onPrepareDialog reads it to
              // start the fetch.
              gettingTrackInfo = selectedItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        // Groups 14 and 15 both start the chosen row through playTrack.
        case 14:
          playTrack(position);
          break;
        case PLAYLIST_CONTEXT_MENU_PLAY:
          playTrack(position);
          break;
        case 16:
          // pause the current track
          if (audioService != null && playlist != null) {
            // Pause acts only when the service plays this list and the chosen row is its current
            // track.
            boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (playlistPlaying) {
              audioService.errorCount = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          // stop the current track
          if (audioService != null && playlist != null) {
            boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (playlistPlaying) {
              audioService.errorCount = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 18:
          // stop and reset the progress
          if (audioService != null && playlist != null) {
            boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            boolean changed = false;
            if (playlistPlaying) {
              audioService.errorCount = 0;
              audioService.setAutoResume(false);
              // Resetting the current track seeks the player to 0 and zeroes the stored progress;
              // for other rows only the stored progress is zeroed.
              audioService.seekTo(0);
              changed = true;
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(position), 0);
              }
            } else if (audioCacheService != null) {
              // reset the progress
              audioCacheService.setProgress(playlist.getUri(position), 0);
              changed = true;
            }
            // Only a changed progress redraws the rows.
            if (changed) {
              // notify the track list that it needs to refresh
              RecyclerView.Adapter adapter = trackList.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Only downloadable tracks that are not live streams are downloaded; the last argument, or
        // the AUTOPLAY extra, makes the file play once it is downloaded.
        case 11:
          // download and play
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(selectedItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.zennerel.lagunatalpilihan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zennerel.lagunatalpilihan.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.zennerel.lagunatalpilihan.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;
        case 12:
          // download only
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(selectedItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.zennerel.lagunatalpilihan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zennerel.lagunatalpilihan.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.zennerel.lagunatalpilihan.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          // cancel the download
          if ((playlist != null) && (audioCacheService != null)) {
            // Cancelling is only possible through a connected cache service; there is no intent
            // fallback.
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;
        // Deleting uses the connected cache service when there is one, and otherwise starts it
        // with a DELETE intent carrying the track uri.
        case 19:
          // delete the cached file
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFile(selectedItem.uri);
              } else {
                Intent intent = new Intent("com.zennerel.lagunatalpilihan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zennerel.lagunatalpilihan.extra.FROM_URI", selectedItem.uri);
                startService(intent);
              }
            }
          }
          break;
        // Unknown groups return the superclass result directly and skip the handled flag below.
        default:
          return super.onContextItemSelected(item);
      }
      // Every recognised group counts as handled, even when its enabled flag or a null check made
      // it do nothing.
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so only newer versions
   * ask Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Stores the pending request, then asks for confirmation; OK opens the system write-settings
   * screen for this package, and the result returns to onActivityResult with
   * TURN_ON_ALLOW_MODIFY_SETTINGS.
   */
  private void requestWriteSettingsThen(int requestType, int itemIndex) {
    pendingRequestType = requestType;
    pendingItemIndex = itemIndex;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.zennerel.lagunatalpilihan"));
            startActivityForResult(intent, TURN_ON_ALLOW_MODIFY_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          // Cancel, or any other button, drops the pending request.
          default:
            pendingRequestType = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };
    // Dismissing with back or outside the dialog also drops the request.
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingItemIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * The result code of the settings screen is not used; the permission itself is checked again,
   * and if it is granted the stored request continues with the storage permission step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case TURN_ON_ALLOW_MODIFY_SETTINGS:
        if (canWriteSettings()) {
          // Both fields must still be set; a request cleared meanwhile is not resumed.
          if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
            saveWithPermission(pendingRequestType, pendingItemIndex);
          }
        } else {
          pendingRequestType = -1;
          pendingItemIndex = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request code is the request type used by saveWithPermission. An empty grantResults array,
   * as from an interrupted request, counts as denied.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          // The row comes from pendingItemIndex, which saveWithPermission stored before asking.
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_SOUND:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_SOUND:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        // Unknown codes belong to the superclass; the pending fields below are still cleared.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared whether it was granted or not.
    pendingRequestType = -1;
    pendingItemIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the transport buttons. Play, pause and stop go to the service; previous and next go to
   * the service only when it plays this list, otherwise they move the local cursor. Shuffle
   * toggles and repeat cycles.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands the local list to the service and starts at the list's current index, or at 0
      // without a list.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.zennerel.lagunatalpilihan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.zennerel.lagunatalpilihan.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service plays another list, or no service is connected, previous only moves the
        // highlighted row in the local list.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        // Next mirrors previous, advancing the local cursor with MANUAL as the reason.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as on, so the button switches it off.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Stores the request, then makes sure storage writing is allowed. If it is already granted, the
   * tone is set at once and the request cleared; otherwise the system prompt, after an explanation
   * when Android asks for one, sends the answer to onRequestPermissionsResult.
   */
  private void saveWithPermission(int requestType, int itemIndex) {
    pendingRequestType = requestType;
    pendingItemIndex = itemIndex;
    // Setting a tone copies the track to shared storage, so WRITE_EXTERNAL_STORAGE is checked
    // here.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Permission not granted yet
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // We need to explain why we need the permission
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // request the permission
                ActivityCompat.requestPermissions(Audio219227.this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, pendingRequestType);
                break;
              case DialogInterface.BUTTON_NEUTRAL:
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingItemIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      } else {
        // Without the need for an explanation the prompt is shown directly, using the request type
        // as the code.
        ActivityCompat.requestPermissions(this, new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestType);
      }
    } else {
      // we already have the permission
      switch (requestType) {
        case RINGTONE:
          setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_SOUND:
          setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_SOUND:
          setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The request has been served, so no pending state remains.
      pendingRequestType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Asks the manager to load the saved JSON list if it is at most maxAgeMilliseconds old; the
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.action.LOAD", null, this, Audio219227_PlaylistManager.class);
    intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.FILENAME", "Audio219227_playlist.json");
    intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Builds the share text for a track. A title "Song" with artist "Band" gives "Song (Band)".
   * Adding album "Live" gives "Song (Live, Band)". When the item shows its uri, " " and the uri
   * are appended. An empty title falls back to the uri. A null item, or one with neither title
   * nor uri, gives an empty string, so the callers fall back to a generic label.
   */
  private String getListeningToText(final AudioItem item)
  {
      // Starts empty so a null item gives an empty result.
      String trackTitle = "";
      String album = "";
      String artist = "";
      String year = "";
      if (item != null)
      {
          trackTitle = item.title;
          // With all three extra fields present the result is, for example, "Song (Live, Band,
          // 1999)"; with only a year it is "Song (1999)".
          if ((trackTitle != null) && (trackTitle.length() > 0))
          {
              album = item.album;
              artist = item.artist;
              year = item.year;
              boolean hasAlbum = (album != null) && (album.length() > 0);
              boolean hasArtist = (artist != null) && (artist.length() > 0);
              boolean hasYear = (year != null) && (year.length() > 0);
              if (hasAlbum || hasArtist || hasYear)
              {
                  trackTitle += " (";
                  if (hasAlbum)
                  {
                      trackTitle += album;
                      if (hasArtist)
                      {
                          trackTitle += ", " + artist;
                      }
                      if (hasYear)
                      {
                          trackTitle += ", " + year;
                      }
                  }
                  else if (hasArtist)
                  {
                      trackTitle += artist;
                      if (hasYear)
                      {
                          trackTitle += ", " + year;
                      }
                  }
                  else if (hasYear)
                  {
                      trackTitle += year;
                  }
                  trackTitle += ")";
              }
              // The uri is added only for items that offer a shareable url; the title-less case
              // below uses the uri whatever hasShareableUrl returns.
              if (item.hasShareableUrl())
              {
                  if (trackTitle.length() > 0)
                  {
                      trackTitle += " ";
                  }
                  trackTitle += item.uri;
              }
          }
          else
          {
              // A null or empty uri ends as an empty string rather than null, so the length check
              // below is safe.
              trackTitle = item.uri;
              if ((trackTitle == null) || (trackTitle.length() == 0))
              {
                  trackTitle = "";
              }
          }
      }
      // Only non-empty text is wrapped in the listening_to format, so callers can still detect the
      // empty case and use their own label.
      if (trackTitle.length() > 0) {
        trackTitle = getString(R.string.listening_to, trackTitle);
      }
      return trackTitle;
  }

  /**
   * Builds the controls and list, restores the track info and refresh state, then obtains the
   * playlist in one of three ways: from the playlist manager when tracks are expandable, directly
   * from resources otherwise, or by waiting for a manager job that is already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio219227_activity_title);
    // The music controls are inflated into the stub; setInflatedId with NO_ID keeps the id given
    // in the inflated layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are cached in fields because updateControls toggles their
    // visibility often.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    // The layout must contain this RecyclerView; the next lines use it without a null check.
    trackList = (RecyclerView) findViewById(R.id.recycler);

    // use this setting to improve performance 
    // if you know that changes in content do not change the layout size of the RecyclerView
    trackList.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    boolean showTrackInfo = false;
    // The default label id is set only once, before any share text needs it.
    if (themeColor == -1) {
      themeColor = StreamTypeLabels.getDefaultId(this);
    }
    // Restored fields bring back the dialogs: a non-null gettingTrackInfo makes onPrepareDialog
    // restart the fetch, and showingTrackInfo the dialog itself.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null) {
        showTrackInfo = true;
      } else {
        showTrackInfo = showingTrackInfo;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved title is shown at once, before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;
    // A manager job still running from before recreation keeps its result; only when none runs is
    // a new load or build started.
    if (!Audio219227_PlaylistManager.isLoading(this)) {
      // determine if our playlist can be expanded
      playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio219227_track_types, R.array.Audio219227_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // The saved list is accepted if it is up to a day old (86400000 ms = 24 × 60 × 60 × 1000).
        long age = 86400000L;
        if (showingTrackInfo || showTrackInfo) {
          // use a max age of 0 while track info is shown
          age = 0;
        }
        loadPlaylist(age);
      } else {
        // Without expandable tracks the list is built synchronously from the four resource arrays,
        // with stored modes and this class name.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio219227/playlist_697674_617121_219227";
        Playlist.Builder resourceBuilder = builder.fromResources(this,
            R.array.Audio219227_track_files, R.array.Audio219227_track_titles,
            R.array.Audio219227_track_descriptions, R.array.Audio219227_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.activityClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      // On a fresh start during a running job the flags are recomputed; on recreation the restored
      // values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio219227_track_types, R.array.Audio219227_track_files);
        needRefresh = playlistExpandable;
      }
      // An expansion in progress shows the refresh progress, or records it until the menu exists.
      if (Audio219227_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdController.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // save the current rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 tells applyThemeColors to derive the colours from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * The time views are looked up lazily and cached; a layout without them turns the call into
   * nothing.
   */
  private void setCurrentTime(String text) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(text);
    }
  }
  
  /**
   * Sets the row as current, then asks the service to play it. Nothing plays without an adapter
   * item for the row or without a connected service.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItem item = null;
    // The adapter decides whether the row exists; the list index was already set above either way.
    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.zennerel.lagunatalpilihan.extra.TRACK_INDEX", position);
        startService(intent);
        // Cleared so the next updateSeekBar writes the new now-playing text.
        titleText = null;
        // The same play intent binds the service if it is not bound yet, and onServiceConnected
        // then updates the seek bar; otherwise the seek bar is updated now.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * True whenever the connected service holds the same list, whether it is playing, paused or
   * stopped.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * An empty or null uri, or no cache service, counts as no file.
   */
  private boolean cacheFileExists(String uri) {
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
        && new File(audioCacheService.getPath(uri)).exists();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Cancels a running info fetch and drops the service reference; unbinding has already happened
   * in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Handles the options menu; returns true only for the branches that set handled, and otherwise
   * lets the superclass handle the item.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    } else if (id == R.id.refresh) {
      // The scroll position is saved first, so refreshList can return to it once the expanded list
      // arrives.
      savePlaybackState();
      expandPlaylist();
      handled = true;
    } else if (id == R.id.share) {
      String body = "";
      // A loaded track in the service is shared by its now-playing text plus its url; otherwise
      // the local current item is used. For example, a title "Song" with a shareable url "u" gives
      // the listening_to text for "Song" followed by " u".
      if (audioService != null && audioService.isTrackLoaded()) {
        String trackTitle = audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) &&
            !trackTitle.equals(getString(R.string.no_track))) {
          body = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && currentItem.hasShareableUrl()) {
          if (body.length() > 0) {
            body += " ";
          }
          body += currentItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        // Without a service track, the highlighted local row is shared when there is one.
        body = getListeningToText(playlist.getCurrentItem());
      }
      // An empty body falls back to the generic label for themeColor.
      if (body.length() == 0) {
        body = getString(R.string.listening_to, StreamTypeLabels.getLabel(this, themeColor));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, body);
      startActivity(intent);
      handled = true;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
    } else if (id == R.id.shuffle_mode_on) {
      // The shuffle entries leave handled false, so the superclass also sees them.
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Fills the track info dialog from the trackInfo fields, or starts the fetch behind the progress
   * dialog. Each section's heading, divider and text are hidden together when its value is empty.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The fields are only applied while the dialog is meant to be open and its view exists.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              // An empty title is replaced by the track_has_no_title string.
              if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                titleText.setText(trackInfoTitle);
              } else {
                titleText.setText(getString(R.string.track_has_no_title));
              }
            }
            View artistHeaderText = trackInfoView.findViewById(R.id.artist_heading);
            View artistHeaderLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, status and description follow the same rule: a non-empty value
            // shows all three views, an empty or null value hides them.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
              if (artistHeaderText != null) {
                artistHeaderText.setVisibility(View.VISIBLE);
              }
              if (artistHeaderLine != null) {
                artistHeaderLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeaderText != null) {
                artistHeaderText.setVisibility(View.GONE);
              }
              if (artistHeaderLine != null) {
                artistHeaderLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                artistText.setVisibility(View.GONE);
              }
            }

            View albumHeaderText = trackInfoView.findViewById(R.id.album_heading);
            View albumHeaderLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
              if (albumHeaderText != null) {
                albumHeaderText.setVisibility(View.VISIBLE);
              }
              if (albumHeaderLine != null) {
                albumHeaderLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeaderText != null) {
                albumHeaderText.setVisibility(View.GONE);
              }
              if (albumHeaderLine != null) {
                albumHeaderLine.setVisibility(View.GONE);
              }
              if (albumText != null) {
                albumText.setVisibility(View.GONE);
              }
            }

            View yearHeaderText = trackInfoView.findViewById(R.id.year_heading);
            View yearHeaderLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
              if (yearHeaderText != null) {
                yearHeaderText.setVisibility(View.VISIBLE);
              }
              if (yearHeaderLine != null) {
                yearHeaderLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeaderText != null) {
                yearHeaderText.setVisibility(View.GONE);
              }
              if (yearHeaderLine != null) {
                yearHeaderLine.setVisibility(View.GONE);
              }
              if (yearText != null) {
                yearText.setVisibility(View.GONE);
              }
            }

            View shoutcastHeaderText = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastHeaderLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
              if (shoutcastHeaderText != null) {
                shoutcastHeaderText.setVisibility(View.VISIBLE);
              }
              if (shoutcastHeaderLine != null) {
                shoutcastHeaderLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeaderText != null) {
                shoutcastHeaderText.setVisibility(View.GONE);
              }
              if (shoutcastHeaderLine != null) {
                shoutcastHeaderLine.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
              }
            }

            View descriptionHeaderText = trackInfoView.findViewById(R.id.description_heading);
            View descriptionHeaderLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
              if (descriptionHeaderText != null) {
                descriptionHeaderText.setVisibility(View.VISIBLE);
              }
              if (descriptionHeaderLine != null) {
                descriptionHeaderLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll is posted because the new text is not laid out yet; scrolling now
                // would be clamped to the old content height.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (descriptionHeaderText != null) {
                descriptionHeaderText.setVisibility(View.GONE);
              }
              if (descriptionHeaderLine != null) {
                descriptionHeaderLine.setVisibility(View.GONE);
              }
              if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      // Starts the fetch that matches the item type; every path ends in showTrackInfo, which
      // removes this progress dialog.
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = gettingTrackInfo;
        if (item != null) {
          // Live streams query their status page, but a uri whose last fetch gave nothing goes
          // straight to the dialog with empty info.
          if (item.trackType.isLiveStream()) {
            String uri = item.uri;
            if (isNewHtml(uri)) {
              gettingTrackInfo = item;
              TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfoReady(ShoutcastInfo result) {
                  showTrackInfo(item, result);
                }
              };
              ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            gettingTrackInfo = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfoReady(ShoutcastInfo result) {
                showTrackInfo(item, result);
              }
            };
            // Bundled assets are read from an asset file descriptor, others from their uri by
            // ExternalInfoTask.
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                String uri = item.uri;
                // Asset paths are relative to the playlist folder: folder "music" with uri "a.mp3"
                // opens "music/a.mp3".
                String playlistPath = playlist.folder;
                if ((playlistPath != null) && !"".equals(playlistPath)) {
                  uri = playlistPath + "/" + uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(uri);
                task.execute(afd);
              } catch (IOException ioe) {
                ioe.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfo = null;
                // On a failed open the empty result is posted, so the dialogs change after this
                // preparation has finished.
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, ShoutcastInfo.empty());
                    }
                  });
                }
              }
            } else {
              ExternalInfoTask task = new ExternalInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        } else {
          // No item to fetch, as after a restore without one: the progress dialog is removed once
          // this preparation has finished.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Called on the main thread or from a task callback; it clears the fetch state at once and posts
   * all dialog work to the main thread.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
    trackInfoTask = null;
    gettingTrackInfo = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // The platform line separator splits the summary into lines.
          String br = System.getProperty("line.separator");
          // Data counts only when the result is not the shared empty instance; the check compares
          // references.
          if ((result != null) && (result != ShoutcastInfo.empty())) {
            if (result.getSongTitle().length() > 0) {
              // A song title from the stream follows the item title after a blank line.
              trackInfoTitle = item.title + br + br + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // The summary lists online or offline, current and unique listeners, peak, maximum and
            // bitrate, one per line.
            trackInfoShoutcast =
                (result.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // These fields are blanked, so onPrepareDialog hides the artist, album and year
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          // The description comes from the playlist item, not from the fetched data.
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showingTrackInfo is set before showDialog because onPrepareDialog only fills the view
          // while it is true.
          showDialog(DIALOG_TRACK_INFO);
          // A stream whose status page gave nothing is not fetched again.
          if (item.trackType.isLiveStream() && ((result == null) || (result == ShoutcastInfo.empty()))) {
            lastHtml = item.uri;
          }
        }
      });
    }
  }

  /**
   * A null uri counts as not new, so no fetch is started for it.
   */
  boolean isNewHtml(String uri) {
    boolean result = false;
    if (uri != null) {
      result = !uri.equals(lastHtml);
    }
    return result;
  }

  /**
   * Saves the dialog and refresh state that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved only while a fetch is running; onCreate reads null otherwise.
    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live dialog view, so it reflects the user's scrolling.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // Kept so a pending refresh progress survives recreation and onCreateOptionsMenu can show it.
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Expandable lists are brought up to date on return: an expanded but unsaved list is expanded
   * again, and a saved one is loaded if it is under a day old; other states do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdController.refresh();
      PlaylistStatus status = Audio219227_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem item = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatMenu = repeatModeItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Any unexpected mode checks the off entry.
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
            break;
        }
        MenuItem repeatItem = repeatMenu.findItem(id);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Pins or removes the share entry, and keeps the refresh entry only when needRefresh is set; a
   * progress requested earlier is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareInActionBar) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Calls the superclass overload that takes the inflater and a flag instead of the plain
    // version.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Builds the two dialogs once; the content is applied in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // OK and cancel both clear showingTrackInfo, so recreation does not reopen a dismissed
      // dialog.
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).
            create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops a running fetch and removes the dialog, so it is
        // built fresh next time.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * -1 derives the active colour from the toolbar theme's primary text colour; any other value is
   * used as given. The inactive colour comes from the theme's secondary text colour and falls back
   * to the active one.
   */
  private void applyThemeColors(int toolbarTextColor) {
    if (toolbarTextColor == -1) {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        int toolbarThemeColor = ThemeUtils.getThemeColor(this, theme);
        activeColor = ThemeUtils.getPrimaryTextColor(toolbarThemeColor);
      }
    } else {
      activeColor = toolbarTextColor;
    }
    inactiveColor = activeColor;
    // The theme is looked up again because the inactive colour is needed in both cases.
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      int toolbarThemeColor = ThemeUtils.getThemeColor(this, theme);
      inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarThemeColor, activeColor);
    }
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(activeColor);
    } 
    TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
    if (timeCurrentText != null) {
      timeCurrentText.setTextColor(activeColor);
    } 
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
    // switch them to active when a mode is on.
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalText = (TextView) findViewById(R.id.time_total);
    if (timeTotalText != null) {
      timeTotalText.setTextColor(activeColor);
    } 
  }

  /**
   * A background of -1 leaves the controls' background unchanged; the text colour is applied in
   * either case.
   */
  @Override
  protected void onToolbarSwatchReady(int background, int titleTextColor) {
    if (background != -1) {
      toolbarColor = background;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(titleTextColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio219227_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ACTIVITY_TYPE;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Saves the scroll position and current track each time the screen is left.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Stores the first fully visible row, the playback state and the current track in this
   * activity's private preferences; refreshList reads listIndex back.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, such as with an empty list, and 0 is stored instead.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Gives the service the local list, first copying the service's current track and playback state
   * into it when the service holds the same list as a different object.
   */
  private void synchronizePlaylists(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.checkState();
        // Compares with the field, which callers have already set to the argument; when the
        // service holds this same instance the index is already shared.
        if (!serviceList.isIdenticalTo(this.playlist)) {
          // A different list in the service stays there and nothing is handed over.
          if (!serviceList.isSameAs(playlist)) {
            return;
          }
          // this is the same list
          int currentTrack = serviceList.getCurrentIndex();
          // When the service's own index does not point at its current item, the item is found in
          // the local list, first by item and then by uri; a failed lookup leaves -1.
          if ((currentTrack == -1) || !AudioItem.isSameTrack(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
            // the service's notion of the current track is not the same as the activity's notion
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrack = playlist.indexOf(currentItem);
              if (currentTrack == -1) {
                currentTrack = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              currentTrack = -1;
            }
          }
          // An invalid index, such as -1, leaves the local current index as it was.
          if (playlist.isValidIndex(currentTrack)) {
            playlist.setCurrentIndex(currentTrack);
          }
        }
        // The local list takes over the service's playback state, which savePlaybackState later
        // stores.
        playlist.playbackState = audioService.getState();
      }
      // A service without a list also receives the local one here.
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
    }
  }

  /**
   * Binds the player service unless a bind is connected or pending, and registers the three
   * receivers that onStop unregisters; the null checks keep each receiver from being registered
   * twice.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlaybackMode(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.zennerel.lagunatalpilihan.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.zennerel.lagunatalpilihan.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zennerel.lagunatalpilihan.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zennerel.lagunatalpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zennerel.lagunatalpilihan.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zennerel.lagunatalpilihan.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zennerel.lagunatalpilihan.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zennerel.lagunatalpilihan.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zennerel.lagunatalpilihan.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // Shows the position at once if the service is already connected; otherwise onServiceConnected
    // does it.
    updateSeekBar();
  }

  /**
   * Undoes onStart in order: saves an expandable list unless a save is already running, cancels
   * the cache sync, unbinds, stops blinking, unregisters the receivers and drops cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio219227_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A binding still connecting is unbound too.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // The next connection starts the blinker again while paused. A stop mid-cycle can leave the
    // time hidden, so it is forced visible.
    if (blinker != null) {
      blinker.stop();
    }
    if (currentTimeText != null) {
      currentTimeText.setVisibility(View.VISIBLE);
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The dropped views are looked up again later, and a null titleText makes updateSeekBar
    // rewrite the title.
    titleText = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Without a telephony service the device is assumed to have a phone; otherwise a phone type of
   * NONE means no phone.
   */
  private boolean hasPhone() {
    boolean hasPhone = true;
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony != null) {
      hasPhone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhone;
  }

  /**
   * Binds the local list to the adapter, creating the adapter the first time, then scrolls back to
   * the row saved by savePlaybackState.
   */
  private void refreshList() {
    if (trackList != null) {
      if (trackList.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio219227);
        trackList.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        } 
      }

      // restore the position in the list
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // A missing preference restores row 0.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending refresh plays track 0 only when the service is stopped, or paused on another
      // list; without a service it stays pending.
      if (refreshPending) {
        if ((playlist != null) && (audioService != null)) {
          boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
            playTrack(0);
          }
          refreshPending = false;
        }
      }
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the button argument; back or
   * outside calls the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    Dialog alert = new android.support.v7.app.AlertDialog.Builder(this).
        setMessage(message).
        setPositiveButton(android.R.string.ok, listener).
        setNegativeButton(android.R.string.cancel, listener).
        setOnCancelListener(cancelListener).
        create();
    alert.show();
  }

  /**
   * The list is placed in the manager's static holder before the service starts, because the SAVE
   * action reads it from there.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.action.SAVE", null, this, Audio219227_PlaylistManager.class);
    intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.FILENAME", "Audio219227_playlist.json");
    Audio219227_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Hands the manager an empty list carrying the current id and modes. The manager fills it from
   * the resource arrays, saves it after expanding and then broadcasts PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    // Uses the same id and settings as the direct build in onCreate, and starts the refresh
    // progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends it.
    Intent intent = new Intent("com.zennerel.lagunatalpilihan.Audio219227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219227_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.id = "Audio219227/playlist_697674_617121_219227";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    Audio219227_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219227_track_files);
    intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219227_track_titles);
    intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219227_track_descriptions);
    intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219227_track_types);
    intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.FILENAME", "Audio219227_playlist.json");
    intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Without a menu item the request is remembered in progressPending, and onCreateOptionsMenu
   * shows the progress once the menu exists.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Clears the pending flag whether or not a menu item exists.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * Applies the mode to the service, the local list and the icon, stores it, and shows the
   * optional toast; a null or empty text means no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode m, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(m);
    } 
    if (playlist != null) {
      playlist.repeatMode = m;
    }
    updateRepeatIcon(m);
    // commit writes synchronously, so getRepeatMode reads the new value at once.
    SharedPreferences prefs = getSharedPreferences(MAIN_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PROPERTY_REPEAT_MODE, m.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * The stored name wins, with OFF as the default; valueOf throws if the stored text names no
   * constant. The list, service and OFF fallbacks apply only when no preferences are available.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(MAIN_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      String s = prefs.getString(PROPERTY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(s);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Works like getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(MAIN_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      String s = prefs.getString(PROPERTY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(s);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Sets the mode on the local list and the service's list, reshuffling when turning shuffle on,
   * then updates the icon and preference and shows the optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode m, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = m;
      // Switching to SHUFFLE reorders the local list; switching back does not restore the order
      // here.
      if (m == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = m;
      if (m == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled separately only when no local list exists or its order
        // differs from the local one.
        if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIcon(m);
    SharedPreferences prefs = getSharedPreferences(MAIN_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PROPERTY_PLAYLIST_MODE, m.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * SHUFFLE only tints the icon active and keeps the current drawable; other modes reset the
   * drawable and use the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode m) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (m) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK shows the repeat-one drawable, ALL_TRACKS the plain repeat drawable; both end with
   * the active tint, and OFF uses the inactive one.
   */
  private void updateRepeatIcon(Playlist.RepeatMode m) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (m) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Always looks the seek bar up again, because onStop drops the reference. The bar is enabled
   * only while our list is in the service. Max is the track duration, so progress and seeking use
   * the same units as getCurrentPosition and seekTo.
   */
  private void updateSeekBar() {
    // The bar is enabled only while this list is in the service; otherwise it is disabled and left
    // as it is.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        // With no track loaded the bar is reset to 0 and the time labels are left as they are.
        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          if (titleText == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          // -1 means no position yet, shown as 0 and 0:00; a duration of -1 also shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // Starts the once-a-second updater while the service is playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A fresh listener is set each time; user drags seek the service only while it plays this
        // list, and the time label follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar s) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar s) {
          }
        });
        // Play and pause visibility follow the service's playing state.
        updateControls(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Shows the pause button only when the service plays this list; in every other case the play
   * button is shown.
   */
  private void updateControls(boolean isPlaying) {
    boolean playing = isPlaying && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * statusText is recorded even when the title view is missing, so the saved state still holds the
   * text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleText == null) {
      titleText = (TextView) findViewById(R.id.track_title);
    }
    if (titleText != null) {
      titleText.setText(text);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for error toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getTypeName(int type) {
    String typeName = null;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid row, a track that is not a
   * live stream, and a phone for ringtones, with a toast for each failure; then it passes the
   * item, folder and type to SetRingtoneService.
   */
  private void setAsSound(int position, int type) {
    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (!item.trackType.isLiveStream()) {
            // Notification and alarm sounds are allowed without telephony; only the ringtone is
            // refused.
            if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // The folder is passed along so the service can resolve paths relative to the
              // playlist folder, as the track info code does for assets.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.zennerel.lagunatalpilihan.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.zennerel.lagunatalpilihan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.zennerel.lagunatalpilihan.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
}
