package com.zennerel.lagunatalpilihan;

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

/**
 * Activity that also serves as click listener for the control bar buttons and as the click and
 * context-menu listener handed to PlaylistAdapter, so taps on rows and long-taps end up in
 * onTrackClick and populateTrackContextMenu below.
 */
public class Audio219443 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextListener
{
	// Broadcast receivers:
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Non-null exactly while registered: onStart creates and registers it only when null, and
	 * onStop unregisters it and sets it back to null, which keeps a second onStart from
	 * registering twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Same lifecycle as playlistReceiver; it listens for the ringtone service's RINGTONE_SET and
	 * ERROR broadcasts.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	// Meta-data for the track info dialog:
	String trackInfoTitle;

	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	/**
	 * Multi-line stream status block built in showTrackInfo (online state, listeners, peak,
	 * maximum, bitrate); an empty value hides the whole status section in onPrepareDialog.
	 */
	String trackInfoShoutcast;
	/**
	 * Taken from the item's description; onPrepareDialog shows the description section and
	 * restores its scroll offset only when this is non-empty.
	 */
	String trackInfoDescription;

	/**
	 * Uri of the last live stream whose status lookup came back empty; isNewInfoUri compares
	 * against it so that stream is not queried again. It is written from a posted runnable and
	 * saved in the instance state, hence volatile.
	 */
	volatile String lastRawHtml;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog; showTrackInfo resets it to zero for each new item.
	 */
	int trackInfoScrollY;

	/**
	 * Lookup started by onPrepareDialog for dialog 3; cancelled when that dialog is cancelled or
	 * in onDestroy, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState search it for the field and scroll views.
	 */
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; set before showDialog(3) so onPrepareDialog knows what to
	 * look up, and saved as a Parcelable so a recreated activity can restart the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True while dialog 2 is open; its OK button and cancel listener reset it, and onCreate uses
	 * it to load the playlist with a zero max age.
	 */
	boolean showingTrackInfo;

	/**
	 * Last text put in the title view, kept even when the view is not there so it survives
	 * recreation, and so the Stopped handler can tell the no-track message from a real title.
	 */
	private String statusText;

	// Player connections:
	private boolean serviceBound;
	/**
	 * Set once bindService is called and cleared only in onStop; together with serviceBound it
	 * keeps onStart from binding twice and tells onStop that an unbind is due even if the
	 * connection never completed.
	 */
	private boolean serviceStarting = false;
	/**
	 * Label id from StreamTypeLabels used in share texts when no track title exists; -1 means not
	 * looked up yet, and onCreate fills it in.
	 */
	int defaultSourceId = -1;

	/**
	 * Track index and sound kind (1 ringtone, 2 notification, 3 alarm) kept across a permission
	 * prompt; -1 in both means nothing is pending, and the cancel, negative and permission result
	 * paths set them back to -1.
	 */
	private int pendingPosition = -1;
	private int pendingType = -1;
	/**
	 * True when the track resources contain expandable tracks; then the playlist goes through
	 * Audio219443_PlaylistManager (loaded in onCreate, saved in onStop, reloaded or re-expanded in
	 * onRestart) instead of being built from resources.
	 */
	private boolean playlistExpandable;

	// Playlist:
	private Playlist playlist;
	/**
	 * When set, track 0 is started as soon as both the playlist and the service are present;
	 * onCreate clears it, and refreshPlaylistView and onServiceConnected both consume it.
	 */
	private boolean pendingRefresh;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a showRefreshAction call made before the refresh menu item existed, so
	 * onCreateOptionsMenu can expand it later; saved in the instance state.
	 */
	private boolean refreshAnimationPending;

	/**
	 * Created in onCreate; savePlaybackState reads the first fully visible row from it and
	 * refreshPlaylistView scrolls back to that row.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;

	// Saved controls:
	private TextView titleView;
	/**
	 * Max is the track duration and progress the position, both in the units AudioService reports;
	 * onStop drops the reference and updateSeekBar looks it up again.
	 */
	private SeekBar seekBar;
	/**
	 * Play and pause share one slot: updatePlayPauseButtons shows exactly one of the two.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Null until onCreateOptionsMenu runs and null again when the refresh item is removed;
	 * showRefreshAction and hideRefreshAction check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * One Toast reused by showToast, so rapid mode changes replace the shown message instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	// Blinks the current time while paused:
	private boolean blinkVisible = false;

	/**
	 * Swatch color received in onToolbarSwatchReady and used as the control bar background.
	 */
	private int toolbarColor;
	/**
	 * Color for the main control icons and texts and for the active shuffle and repeat states; the
	 * literal is only the starting value until applyToolbarColors derives it from the toolbar
	 * theme or a given text color.
	 */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Color for the inactive shuffle and repeat icons; applyToolbarColors sets it to a secondary
	 * text color derived from the toolbar theme and primaryColor.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * These four flags decide which items populateTrackContextMenu adds and whether
	 * onContextItemSelected acts on the ringtone, notification, alarm and share choices; all start
	 * false here.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
	 */
	private boolean shareMenuEnabled = false;

	private static boolean firstLaunch = true;

	/**
	 * Static, so shared by every instance; it decides whether the parent activity can be reached
	 * for up navigation.
	 */
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Service instance taken from the binder in onServiceConnected; null before the first
	 * connection and after onDestroy, so callers check it before use.
	 */
	private AudioService audioService;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from lookup
	 * callbacks run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotationValue = -1;

	/**
	 * Cache service from cacheConnection; when it is null, download and delete requests fall back
	 * to intents started on AudioCacheService.
	 */
	private AudioCacheService cacheService;

	boolean cacheServiceBound;

	/**
	 * Background cache pass; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	private CacheServiceHandle cacheLoad;

	/**
	 * Title reported to the base activity's analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio219443_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed type name reported to the base activity's analytics.
		return "Audio";
	}

	/**
	 * Maps a RingtoneManager type to the label spliced into the failure toasts of
	 * startSetRingtone, e.g. TYPE_ALARM gives the alarm sound label.
	 */
	private String getSoundTypeLabel(int nRingtoneType) {
		switch (nRingtoneType) {

		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			// Only the three RingtoneManager types are valid here, and the callers pass nothing
			// else.
			throw new IllegalArgumentException("Invalid type: "
					+ nRingtoneType);
		}
	}

	/**
	 * True for a non-null uri that differs from lastRawHtml. Example: after a lookup for stream A
	 * returned nothing, A gives false and onPrepareDialog shows the item's own data without a new
	 * request, while any other uri gives true.
	 */
	private boolean isNewInfoUri(String uri)
	{
		return uri != null && !uri.equals(lastRawHtml);
	}

	/**
	 * Stores the text even when the title view cannot be found, so onSaveInstanceState still has
	 * it; the view is looked up lazily because onStop and playTrackAt drop the cached reference.
	 */
	private void setStatusText(String statusText)
	{
		this.statusText = statusText;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setText(statusText);
		}
	}

	/**
	 * Step after write-settings: records the pending request, then asks for external storage
	 * write, first explaining why when the platform says a rationale is due, or, if already
	 * granted, starts setting the sound at once. The request code passed to requestPermissions is
	 * the sound kind 1, 2 or 3, which onRequestPermissionsResult maps back to a RingtoneManager
	 * type.
	 */
	private void requestSetRingtonePermission(int nRingtoneType, int trackPlayIndex)
	{
		// Stored before any prompt because the grant arrives later in onRequestPermissionsResult,
		// which reads pendingPosition rather than a parameter.
		this.pendingType = nRingtoneType;
		this.pendingPosition = trackPlayIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before asking again.
				String promptMsg =
						getString(R.string.file_save_permission_request);

				showConfirmDialog(promptMsg, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int nWhich)
					{
						switch (nWhich)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio219443.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;

							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						nRingtoneType);
			}
		}
		else
		{
			// Permission is already granted, so go ahead:
			switch (nRingtoneType)
			{
				// Sound kinds 1, 2 and 3 mirror the context menu group ids and are translated here
				// to RingtoneManager types; any other value does nothing.
				case 1:
					startSetRingtone(trackPlayIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtone(trackPlayIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtone(trackPlayIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Do not repeat the same request by mistake:
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Used when the app may not write system settings: after the user confirms, it opens the
	 * system page that manages that right for this package, with request code 50, and
	 * onActivityResult continues with requestSetRingtonePermission once the right is there.
	 */
	private void requestWriteSettingsPermission(int nRingtoneType, int trackPlayIndex)
	{
		this.pendingType = nRingtoneType;
		this.pendingPosition = trackPlayIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int nWhich)
			{
				switch (nWhich)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package uri points the settings page at this app's own entry.
						intent.setData(Uri.parse("package:com.zennerel.lagunatalpilihan"));
						startActivityForResult(intent, 50);
						break;
					}

					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant; dismissing
	 * with back or outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for a ringtone, that the device has a phone radio; each
	 * failure shows a long toast. On success the item, the playlist folder and the RingtoneManager
	 * type go to SetRingtoneService as extras.
	 */
	private void startSetRingtone(int index, int ringtoneType)
	{
		// The literal is the value of Environment.MEDIA_MOUNTED, so any other storage state ends
		// in the no-storage toast.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An out-of-range index, including the -1 of a reset pending request, yields null
				// and the could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed on devices without a phone radio.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zennerel.lagunatalpilihan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zennerel.lagunatalpilihan.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.zennerel.lagunatalpilihan.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Refreshes the seek bar and current time once a second; it reposts itself on the seek bar
	 * only while the service reports isPlaying, so a pause or stop ends the loop and updateSeekBar
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int nCurrentTime = audioService.getCurrentPosition();

					// -1 means the service has no position to report, shown as 0:00.
					if (nCurrentTime != -1)
					{
						seekBar.setProgress(nCurrentTime);
						setCurrentTimeText(TimeFormatter
								.format(nCurrentTime));

					}
					else
					{
						seekBar.setProgress(nCurrentTime);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks Audio219443_PlaylistManager to load the saved JSON playlist, passing the allowed age in
	 * milliseconds; onCreate and onRestart pass one day, or zero when track info is being
	 * restored. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts that follow.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
				"com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.action.LOAD",
				null, this, Audio219443_PlaylistManager.class);

		intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.FILENAME",
				"Audio219443_playlist.json");
		intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Binds the playlist to the list view and restores the saved scroll
	 * position.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView != null)
		{
			// The first call creates the adapter with this activity as click and context listener;
			// later calls only swap in the new playlist, so existing rows are reused.
			if (playlistView.getAdapter() == null)
			{

				playlistView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio219443));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView
						.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// listIndex is the first fully visible row written by savePlaybackState, 0 by default.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Starts track 0 only when the service is stopped, or paused on a different list, so a
			// paused session of this same list is not restarted.
			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.isSameAs(audioService
						.getPlaylist());

				if (audioService.isStopped()
						|| audioService.isPaused() && !playlistPlaying)
				{
					this.playTrackAt(0);
				}

				pendingRefresh = false;
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * On connect it switches the cache service to this activity's own cache file before anything
	 * else uses it; on disconnect it only clears the flag and the load handle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder serviceObject)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) serviceObject).serviceReference.get();

			cacheServiceBound = true;

			cacheService.switchCache("Audio219443_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheLoad = null;
		}
	};

	private boolean hasCachedFile(String uri)
	{
		// True only when the cache service maps the uri to a path whose file exists; a null or
		// empty uri, or no cache service, gives false without touching the file system.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Background pass over the playlist that reconciles each cache entry: downloaded flags are
	 * cleared when offline or the file is gone, queued downloads start on Wi-Fi, and playing,
	 * streaming or paused states move to the item the service is actually on. It returns whether
	 * anything changed, so onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services are read on the background thread; doInBackground
		 * dereferences it at once, so it has to be set before execute.
		 */
		Audio219443 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean online = ConnectionChecker
						.isOnline();
				boolean onWifi = ConnectionChecker
						.isOnWifi();

				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another list an empty item stands in, so no row
					// counts as the current one.
					AudioItem currentItem = playlistPlaying ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					changed = false;

					// Checking isCancelled in the loop lets the cancel in onStop end a long pass
					// early.
					for (int position = 0; position < count && !isCancelled(); ++position)
					{
						AudioItem item = activity.playlist.getItem(position);

						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item
									.isSameTrack(currentItem);

							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);

								// Clear the downloaded flag when the local
								// file can't be used:
								if (cacheItem.downloaded
										&& !(online && activity.hasCachedFile(uri)))
								{
									activity.cacheService.setDownloaded(uri, false);

									changed = true;
								}

								// Modify download or playback state for
								// items in the cache:
								CacheItem.CacheItemState state = cacheItem.state;

								if (onWifi
										&& state == CacheItem.CacheItemState.QUEUED)
								{
									if (item.isDownloadable() && !item.trackType.isLiveStream())
									{
										activity.cacheService
												.download(
														item.uri,
														false, false);
									}
								}
								else if ((state == CacheItem.CacheItemState.PLAYING
										|| state == CacheItem.CacheItemState.STREAMING)
										&& (playlistPlaying == false
										|| isCurrentItem == false))
								{
									// A row still marked playing or streaming is set to stopped
									// when the service is on another list or another track of this
									// one.
									activity.cacheService
											.setStatus(uri,
													CacheItem.CacheItemState.STOPPED);

									// The state has changed - prepare
									// to redraw
									changed = true;
								}
							}

							// The current row takes its state straight from the service: streaming
							// or playing while it plays, paused while paused; a stopped service
							// leaves it as is.
							if (playlistPlaying && isCurrentItem)
							{
								if (activity.audioService
										.isPlaying())
								{
									if (activity.audioService
											.isStreaming())
									{
										activity.cacheService
												.setStatus(
														uri,
														CacheItem.CacheItemState.STREAMING);

										changed = true;
									}
									else
									{
										activity.cacheService
												.setStatus(
														uri,
														CacheItem.CacheItemState.PLAYING);

										changed = true;
									}
								}
								else if (activity.audioService
										.isPaused())
								{
									activity.cacheService
											.setStatus(uri,
													CacheItem.CacheItemState.PAUSED);

									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are reconciled; playback states
					// stay untouched.
					int count = activity.playlist.size();

					changed = false;

					for (int position = 0; position < count && !isCancelled(); ++position)
					{
						AudioItem item = activity.playlist.getItem(position);

						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(online && activity.hasCachedFile(uri)))
							{
								activity.cacheService.setDownloaded(uri, false);

								changed = true;
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// Redraws only for a real change and not after cancellation; the view may already be
			// gone after the activity stopped.
			if (!isCancelled() && changed == true
					&& activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView
						.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check if the user has granted write settings:
		if (requestCode == 50)
		{
			// Request code 50 is the write-settings page opened by requestWriteSettingsPermission;
			// the right is checked again with canWriteSettings instead of relying on resultCode,
			// and a still pending request moves on to the storage permission step.
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingPosition != -1)
				{
					requestSetRingtonePermission(pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onTrackClick(int index)
	{
		// Negative indexes are ignored; any other index is played through playTrackAt.
		if (index >= 0)
		{
			playTrackAt(index);
		}
	}

	@Override
	public void onClick(View view)
	{
		// Dispatches the control bar buttons. Play, pause and stop go to the service class as
		// start intents carrying the action strings the service supplies; previous and next reach
		// the service only while it plays this playlist and otherwise just move the list's
		// selection and redraw it.
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Handing over the playlist first makes the service play this list even if it
					// held another one; errorCount is reset so earlier failures do not count
					// against the new start.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					// Starts from the playlist's current index, which previous and next may have
					// moved while nothing played; with no playlist index 0 is sent.
					intent.putExtra("com.zennerel.lagunatalpilihan.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.zennerel.lagunatalpilihan.extra.PLAYER_TYPE", 0);

					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// If we're not playing the playlist, only move the
					// selection in the list:

					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// If we're not playing the playlist, only move the
					// selection in the list:

					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The toggle reads the stored preference rather than the button state, so it stays
				// right after recreation.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step stores the
				// new mode, updates the icon and shows a toast.
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				switch (repeatMode)
				{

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

	/*
	 * Fills the context menu shown when the user long-taps a track.
	 */
	@Override
	public void populateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
				// share) and the item id carries the track index, which onContextItemSelected
				// reads back.
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item needs both its flag and a phone radio; notification and alarm
			// items need only their flags.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1,
						index,
						0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2,
						index,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3,
						index,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);

		// True when the device reports a phone type other than none; a null TelephonyManager also
		// counts as true.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime check for writing system settings, so the right
		// counts as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index and the group id the action, as set in
		// populateTrackContextMenu; groups 11 to 19 cover downloads, playback and cache progress.
		int id = item.getItemId();
		boolean processed = false;

		// An id of -1 carries no track index; processed stays false and the base class handles it.
		if (id != -1)
		{
			int index = id;
			processed = true;

			switch (item.getGroupId())
			{
				case 1: // Ringtone
					if (ringtoneAllowed)
					{
						// Write-settings is checked first; only when it is held does the flow go
						// on to the storage permission.
						if (canWriteSettings())
						{
							requestSetRingtonePermission(1,
									index);
						}
						else
						{
							requestWriteSettingsPermission(1,
									index);
						}
					}
					break;

				case 2: // Notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestSetRingtonePermission(2,
									index);
						}
						else
						{
							requestWriteSettingsPermission(2,
									index);
						}
					}
					break;

				case 3: // Alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestSetRingtonePermission(3,
									index);
						}
						else
						{
							requestWriteSettingsPermission(3,
									index);
						}
					}
					break;

				case 4: // Share
					if (shareAllowed)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);

							if (selectedItem != null)
							{
								String trackTitle = formatTrackTitle(selectedItem);

								// formatTrackTitle gives an empty string for an item with neither
								// title nor uri; the generic listening text for the default source
								// is shared then.
								if (trackTitle.length() == 0)
								{
									trackTitle = getString(R.string.listening_to, StreamTypeLabels
											.getLabel(this, defaultSourceId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							}
							else
							{
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				case 6: // Get Track Info
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null)
						{
							// The item is parked for onPrepareDialog of dialog 3, which starts the
							// right lookup while the progress dialog shows.
							pendingTrackInfoItem = selectedItem;

							showDialog(3);
						}
					}
					break;

				case 11: // Download and play
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null)
						{
							if (selectedItem.isDownloadable() && !selectedItem.trackType
									.isLiveStream())
							{
								// With a connected cache service the download is called directly;
								// otherwise an intent to AudioCacheService carries the uri and the
								// autoplay flag, true here and false for the plain download below.
								if (cacheService != null)
								{
									cacheService.download(
											selectedItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent(
											"com.zennerel.lagunatalpilihan.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.zennerel.lagunatalpilihan.extra.FROM_URI",
											selectedItem.uri);
									intent.putExtra(
											"com.zennerel.lagunatalpilihan.extra.AUTOPLAY",
											true);
									startService(intent);
								}
							}
						}
					}
					break;

				case 12: // Download
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null)
						{
							if (selectedItem.isDownloadable() && !selectedItem.trackType
									.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(
											selectedItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent(
											"com.zennerel.lagunatalpilihan.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.zennerel.lagunatalpilihan.extra.FROM_URI",
											selectedItem.uri);
									intent.putExtra(
											"com.zennerel.lagunatalpilihan.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
					break;

				case 13: // Cancel download
					if (playlist != null && cacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null)
						{
							cacheService
									.cancelDownload(selectedItem.uri);
						}
					}
					break;

				// Groups 14 and 15 both simply play the tapped track.
				case 14: // Play
				{
					this.playTrackAt(index);
				}
				break;

				case 15: // Play
				{
					this.playTrackAt(index);
				}
				break;

				case 16: // Pause
					// Pause and stop act only when the tapped row is the current track of the list
					// the service is playing; errorCount is reset and autoresume switched off
					// first.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))
					{
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						Intent iPause = new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(iPause);
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))
					{
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						Intent iStop = new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(iStop);
					}
					break;

				case 18: // Rewind to start
					if (audioService != null && playlist != null)
					{
						boolean modified;

						// For the playing row the service seeks to zero and the cached progress is
						// reset as well; for any other row only the saved progress is cleared,
						// which needs the cache service.
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index))
						{
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}

							modified = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							modified = true;
						}
						else
						{
							modified = false;
						}

						if (modified)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete download
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFile(selectedItem.uri);
							}
							else
							{
								Intent intent = new Intent(
										"com.zennerel.lagunatalpilihan.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.zennerel.lagunatalpilihan.extra.FROM_URI",
										selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;

				// Unknown groups return the base class result directly without the processed check
				// below.
				default:
					return super.onContextItemSelected(item);
			}
		}

		if (processed == false)
		{
			processed = super.onContextItemSelected(item);
		}

		return processed;
	}

	/**
	 * Looks the label up lazily since onCreate may run before the control bar exists; nothing
	 * happens if it is still absent.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Colors the shuffle button: primaryColor marks shuffle as active and tintColor marks it
	 * inactive; sequential and unknown modes also reset the drawable to the plain shuffle icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable
	 * and differ only by color, primary for active and tint for off.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's list, updates the icon,
	 * stores it under PLAYLIST_MODE in the shared AudioActivity preferences and shows the toast
	 * when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ?
				audioService.getPlaylist() : null;

		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is reshuffled only if its order differs from the activity's
				// list; when both refer to the same shuffled list, hasSameOrder holds and it is
				// not shuffled a second time.
				if (playlist == null || !serviceList.hasSameOrder(playlist))
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.zennerel.lagunatalpilihan.AudioActivity",
				MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();

			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference before returning, so later loadShuffleMode calls
				// read the new mode.
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Same order as setShuffleMode: service, activity playlist, icon, then the REPEAT_MODE
	 * preference that loadRepeatMode and onPrepareOptionsMenu read.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.zennerel.lagunatalpilihan.AudioActivity",
				MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();

			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are handled only while the service plays this activity's playlist, so
			// another list playing in the background does not change this screen.
			if (isPlayingPlaylist())
			{
				if ("com.zennerel.lagunatalpilihan.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent
							.getStringExtra("com.zennerel.lagunatalpilihan.extra.STATE");

					intent.getIntExtra(
							"com.zennerel.lagunatalpilihan.extra.PLAYER_TYPE",
							0);

					// The state extra has to be a PlaybackState name; Enum.valueOf throws on null
					// or an unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateString);

					switch (state)
					{
						// Preparing shows the pause button and resets the bar and time to zero
						// with the label steady, before the new track's position is known.
						case Preparing:
							if (audioService != null)
							{
								setStatusText(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinkController != null
									&& currentTimeView != null)
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;

						// Stopped resets position and time, shows play and stops the blinking; the
						// title is cleared unless it already shows the no-track message.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinkController != null
									&& currentTimeView != null)
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null
									&& false == statusText.equals(getString(R.string.no_track)))
							{
								setStatusText("");
							}

							break;

						// Playing rereads duration and position through updateSeekBar, which also
						// restarts the once-a-second updater.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkController != null
									&& currentTimeView != null)
							{
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused shows play and starts blinking the current time.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkController != null)
							{
								blinkController.start();
							}

							break;

						default:
							break;
					}

					// Every state change redraws the rows so they reflect the new playback state.
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.zennerel.lagunatalpilihan.broadcast.POSITION_CHANGED"
						.equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra(
								"com.zennerel.lagunatalpilihan.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter
								.format(seekPosition));
					}
				}
				else if ("com.zennerel.lagunatalpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action))
				{
					String nowPlayingText = intent
							.getStringExtra("com.zennerel.lagunatalpilihan.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no-track message; a real text arriving while the
					// service is stopped blanks the title instead, unless it already shows the
					// no-track message.
					if (nowPlayingText == null
							|| nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && false == statusText.equals(getString(R.string.no_track)))
							{
								// Ignore this update while stopped
								nowPlayingText = "";
							}
						}
					}

					setStatusText(nowPlayingText);
				}
				else if (!"com.zennerel.lagunatalpilihan.broadcast.TRACK_CHANGED".equals(action)
						&& "com.zennerel.lagunatalpilihan.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent
							.getStringExtra("com.zennerel.lagunatalpilihan.extra.ERROR_MESSAGE");

					if (errorMessage != null)
					{
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track
	 * when the service is playing the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.checkState();

				// When the service holds a different instance, the current position is carried
				// over: its own index if that still points at the service's current item,
				// otherwise a search for that item in the new list, first by equality and then by
				// uri. Example: the service on item "b.mp3" at index 4 while the new list has it
				// at 2 moves the new list to 2.
				if (!serviceList.isIdenticalTo(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
					{
						// A service busy with an unrelated list is left alone and does not receive
						// the new list.
						return;
					}

					int newTrackIndex = serviceList.getCurrentIndex();

					if (newTrackIndex == -1
							|| !AudioItem.isSameTrack(
							serviceList.getItem(newTrackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null)
						{
							newTrackIndex = newPlaylist.indexOf(serviceItem);

							if (newTrackIndex == -1)
							{
								newTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							newTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newTrackIndex))
					{
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}

				// The new list takes over the service's playback state, which savePlaybackState
				// later stores.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded list replaces the activity's list with
	 * the manager's current one, gets the stored modes, is handed to the service and shown; a
	 * missing saved list starts an expansion; an expansion error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// playlistPlaying is decided before playlist is replaced. It is false without a
				// service. It is true when the service has no list yet or plays the activity's
				// current list.
				boolean playlistPlaying = true;

				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))
				{
					playlistPlaying = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The manager hands the result over through its static current playlist; null
				// keeps the old list in place.
				Playlist newPlaylist = Audio219443_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Save this playlist to local storage
					savePlaylistToFile();

					// playlistPlaying can only be true when audioService is non-null, so this call
					// cannot hit a null service.
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateSeekBar();

					if (audioService != null
							&& isPlayingPlaylist()
							&& audioService
							.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
						{
							blinkController.start();
						}
					}
				}
			}
			else if ("com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No saved version on disk, so expand the playlist:
				expandPlaylist();
			}
			else if ("com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Same decision as for a loaded list, made before the activity's playlist is
				// replaced.
				boolean playlistPlaying = true;

				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))
				{
					playlistPlaying = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio219443_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// The expansion is over, so the refresh indicator is collapsed even when no list
				// came back.
				hideRefreshAction();
			}
			else if (!"com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent
						.getStringExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);

					// Only an expansion error ends the refresh indicator; other statuses are
					// ignored here.
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registers an empty playlist shell with the id, modes and activity class name as the
	 * manager's current playlist, then asks the manager to fill it from the track file, title,
	 * description and type arrays and to save it to the JSON file afterwards. The refresh
	 * indicator runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		final String expandedName = "playlist_697674_617121_219443";

		Intent intent = new Intent("com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio219443_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);

		// The same id as the playlist onCreate builds from resources.
		builder.id = "Audio219443/" + expandedName;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio219443_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio219443_track_files);
		intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio219443_track_titles);
		intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio219443_track_descriptions);
		intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio219443_track_types);
		intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.FILENAME",
				"Audio219443_playlist.json");
		intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	private void savePlaylistToFile()
	{
		Intent intent =
				new Intent("com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.action.SAVE",
						null, this,
						Audio219443_PlaylistManager.class);

		intent.putExtra("com.zennerel.lagunatalpilihan.PlaylistManager.extra.FILENAME",
				"Audio219443_playlist.json");

		// The list to save goes through the manager's static current playlist, which has to be set
		// before the service intent is started.
		Audio219443_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to SEQUENTIAL when
	 * nothing is stored. The fallback chain below, playlist then service then SEQUENTIAL, applies
	 * only when the preferences object is null.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences
				("com.zennerel.lagunatalpilihan.AudioActivity", MODE_PRIVATE);

		if (settings != null)
		{
			String key = "PLAYLIST_MODE";
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();

			shuffleMode = Playlist.ShuffleMode.valueOf(
					settings.getString(key, defaultValue));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return  shuffleMode;
	}

	/**
	 * Same scheme as loadShuffleMode for REPEAT_MODE, with OFF as both stored default and last
	 * fallback.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.zennerel.lagunatalpilihan.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			String key = "REPEAT_MODE";
			String defaultValue = Playlist.RepeatMode.OFF.name();

			repeatMode = Playlist.RepeatMode.valueOf(
					settings.getString(key, defaultValue));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the control bar from its stub, wires the buttons to onClick, sets up the list,
		// restores the saved state, and then gets a playlist: expandable ones are loaded through
		// the manager unless a load or expansion is already running, others are built directly
		// from the resource arrays.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio219443_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(View.NO_ID);

			View controls = stub.inflate();

			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
		if (prevBtn != null)
		{
			prevBtn.setOnClickListener(this);
		}

		ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
		if (nextBtn != null)
		{
			nextBtn.setOnClickListener(this);
		}

		ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null)
		{
			shuffleBtn.setOnClickListener(this);
		}

		ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatBtn != null)
		{
			repeatBtn.setOnClickListener(this);
		}

		// The adapter is attached later by refreshPlaylistView once a playlist exists.
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		playlistView.setLayoutManager(layoutManager);

		if (defaultSourceId == -1)
		{
			defaultSourceId = StreamTypeLabels.getDefaultId(this);
		}

		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			lastRawHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A pending lookup or an open dialog means track info has to be restored, which makes
			// the load below accept no saved playlist age.
			trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState
					.getString("StatusText");

			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshAnimationPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		pendingRefresh = false;

		// When the manager is not busy, this activity starts the load itself; otherwise its coming
		// broadcast delivers the list.
		if (Audio219443_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist
					.hasExpandableTracks(this, R.array.Audio219443_track_types,
							R.array.Audio219443_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 86400000 ms is one day, the age used for a normal start.
				long maxAgeMillis = 86400000L;

				// Check for the playlist immediately when restoring the
				// track info dialog:
				if (showingTrackInfo || trackInfoPending)
				{
					maxAgeMillis = 0L;
				}

				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A playlist without expandable tracks is built synchronously from the four track
				// arrays and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);

				builder.id = "Audio219443/playlist_697674_617121_219443";

				builder = builder.fromResources(this,
						R.array.Audio219443_track_files,
						R.array.Audio219443_track_titles,
						R.array.Audio219443_track_descriptions,
						R.array.Audio219443_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.activityClassName = getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy only a fresh start computes the flags; after recreation
			// they come from the saved state, and the indicator resumes if an expansion is
			// running.
			if (savedInstanceState == null)
			{
				boolean haveExpandibleTracks = Playlist
						.hasExpandableTracks(this, R.array.Audio219443_track_types,
								R.array.Audio219443_track_files);

				playlistExpandable = haveExpandibleTracks;
				needRefreshAction = haveExpandibleTracks;
			}

			if (Audio219443_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdController.attach(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		if (disp != null)
		{
			lastRotationValue = disp.getRotation();
		}

		// -1 means no text color yet, so colors are derived from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows the collected track info and is filled each time in onPrepareDialog;
		// dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
		Dialog dlg = null;

		switch (id)
		{

			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								})
						.create();
				break;

			case 3:
			{
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				dlg = trackInfoDialog;
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// removeDialog drops the cached dialog, so the next showDialog(3)
							// creates a new one.
							removeDialog(3);
						}
					}
				});
			}
			break;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	private void updateSeekBar() {
		// Syncs the seek bar, time labels and play/pause buttons with the service; when the
		// service is not playing this playlist the bar is only disabled. A loaded track sets the
		// max to its duration and, while playing, starts progressUpdater one second later.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					int maxDuration = audioService.getDuration();
					seekBar.setMax(maxDuration);
					if (titleView == null)
					{
						setStatusText(audioService.getNowPlayingText());
					}

					int nCurrentTime = audioService.getCurrentPosition();
					if (nCurrentTime != -1)
					{
						seekBar.setProgress(nCurrentTime);
						setCurrentTimeText(TimeFormatter
								.format(nCurrentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int nDuration = audioService.getDuration();
					if (nDuration != -1)
					{
						setTotalTimeText(TimeFormatter
								.format(nDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is attached on each call; user drags seek only while the service
				// plays this list, and the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged
							(SeekBar seekBar, int progress,
							 boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter
										.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch
							(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch
							(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True when a service is bound and its list counts as the activity's list by
		// Playlist.isSameAs; many handlers check this before touching service state.
		return (audioService != null && playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean playerActive) {
		// Pause is shown only when the player is active and playing this list; in every other case
		// play is shown.
		if (playerActive && isPlayingPlaylist())
		{
			if (playButton == null)
			{
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.GONE);
			}

			if (pauseButton == null)
			{
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (playButton == null)
			{
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null)
			{
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Each tick flips the current time label between visible and invisible while paused; the
	 * handlers that stop it also force the label visible, since a stop can land on the hidden
	 * phase.
	 */
	private BlinkController blinkController = new BlinkController(
			new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceObject)
		{
			// Takes the service from the binder, syncs the controls, then reconciles playlists: a
			// service already holding this list gives its instance to the activity, an empty or
			// absent service list receives the activity's list, and any other list is left
			// playing.
			audioService = (AudioService) ((ServiceBinder) serviceObject).serviceReference.get();

			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				// Check which playlist is currently playing on the service:
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSameAs(serviceList))
					{
						// Sharing the service's instance lets index and state changes made by
						// either side show on the other.
						playlist = serviceList;

						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView
								.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}

				// A refresh requested before the connection existed is carried out now by starting
				// track 0.
				if (pendingRefresh)
				{
					Audio219443.this.playTrackAt(0);

					pendingRefresh = false;
				}
			}

			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Builds the share text. Example: title "Song", album "Best", artist "Band" and year "1999"
	 * give "Song (Best, Band, 1999)"; with no album the result is "Song (Band, 1999)". A shareable
	 * URL is appended after a space. With no title, the URI alone is used. The result is wrapped
	 * in the listening_to string; with neither title nor URI it is empty.
	 */
	private String formatTrackTitle(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				trackTitle = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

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

				if (item.hasShareableUrl())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}

					trackTitle += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				trackTitle = item.uri;
			}
		}

		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	private void playTrackAt(int trackIndex)
	{
		// Moves the playlist to the index, then starts the service with the play action and that
		// index; the same intent binds the service when it is not bound yet, otherwise the seek
		// bar is refreshed at once. The item comes from the adapter, so an index it cannot resolve
		// does nothing.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView
				.getAdapter();

		AudioItem item = adapter != null ? adapter
				.getItem(trackIndex)
				: null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.zennerel.lagunatalpilihan.extra.TRACK_INDEX",
					trackIndex);

			startService(intent);

			// Makes setStatusText look the title view up again.
			titleView = null;

			if (serviceBound == false)
			{
				serviceStarting = true;

				this.bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		// Clears the lookup state and posts the dialog work to the handler, so it can be called
		// from any thread. With stream status info, the title gets the current song after a blank
		// line and a status block is built; artist, album and year are blanked in every case.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// ShoutcastInfo.empty() is compared by identity, so only that shared instance
					// counts as no info.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						final String lineSeparator = System.getProperty("line.separator");

						if (shoutcastInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator
									+ shoutcastInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A serverStatus of zero reads as offline, anything else as online.
						trackInfoShoutcast = shoutcastInfo.serverStatus != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);

						trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator;

						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
										shoutcastInfo.peakListeners) + lineSeparator;

						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
										shoutcastInfo.maxListeners) + lineSeparator;

						trackInfoShoutcast += getString(R.string.metadata_bitrate,
								shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// The dialog is shown after the fields are set, since onPrepareDialog reads
					// them.
					showDialog(2);

					// A stream whose status page gave nothing is not fetched again.
					if (item.trackType.isLiveStream() && (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()))
					{
						lastRawHtml = item.uri;
					}
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);

		if (id == 2)
		{
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its value is non-empty, else all three are hidden; the
			// title falls back to a no-title message.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistDividerView != null)
					{
						artistDividerView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistDividerView != null)
					{
						artistDividerView.setVisibility(View.GONE);
					}

					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumDividerView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if (albumDividerView != null)
					{
						albumDividerView.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}

					if (albumDividerView != null)
					{
						albumDividerView.setVisibility(View.GONE);
					}

					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearDividerView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if (yearDividerView != null)
					{
						yearDividerView.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}

					if (yearDividerView != null)
					{
						yearDividerView.setVisibility(View.GONE);
					}

					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastDividerView != null)
					{
						shoutcastDividerView.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastDividerView != null)
					{
						shoutcastDividerView.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}

					if (descriptionDividerView != null)
					{
						descriptionDividerView.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Restore the saved scroll position once laid out:
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionDividerView != null)
					{
						descriptionDividerView.setVisibility(View.GONE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Starts the lookup for the pending item: stream status for live streams, the asset
			// file for bundled assets, and the uri otherwise; each listener ends in showTrackInfo.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					// A live stream whose last lookup came back empty skips the request and shows
					// the item's own data.
					if (isNewInfoUri(item.uri))
					{
						pendingTrackInfoItem = item;

						TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfoReady(ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}
						};

						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfoReady(ShoutcastInfo info)
						{
							showTrackInfo(item, info);
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);

						trackInfoTask = assetTask;

						try
						{
							String uri = item.uri;
							String folder = playlist.folder;

							// Asset paths are relative to the playlist folder when one is set;
							// e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String path = folder != null && !"".equals(folder)
									? folder + "/" + uri
									: uri;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the dialog still opens with the
							// item's own title and description.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						ExternalInfoTask infoTask = new ExternalInfoTask(listener);

						trackInfoTask = infoTask;

						infoTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	private void showToast(String message)
	{
		// Empty or null messages are skipped; the shared Toast is created on first use and updated
		// afterwards.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Removes the share and refresh items when they are disabled and picks up the refresh
		// item, so a refresh indicator requested earlier starts now that the item exists.
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// Include the refresh control
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimationPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private void showRefreshAction()
	{

		// Expands the refresh item's action view when the item exists; before the menu is built
		// only the pending flag is set.
		if (refreshMenuItem != null)
		{

			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			refreshAnimationPending = false;

		}
		else
		{
			// Start it once the menu item exists.
			refreshAnimationPending = true;
		}
	}

	private void hideRefreshAction()
	{
		// Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does
		// not restart the indicator.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimationPending = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels a running lookup and drops the service reference; the unbind already happened in
		// onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.share:
				// Share text prefers what the service has loaded now, then the playlist's current
				// item, then a generic listening label for the default source.
				String trackTitle = "";

				if (audioService != null && audioService.isTrackLoaded())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasShareableUrl())
					{
						if (trackTitle.length() > 0)
						{
							trackTitle += " ";
						}

						trackTitle += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackTitle = formatTrackTitle(playlist.getCurrentItem());
				}

				if (trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.listening_to, StreamTypeLabels
							.getLabel(this, defaultSourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(intent);

				processed = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent iStopPlayback = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(iStopPlayback);

				}

				processed = true;
				break;

			// Stores scroll position and playback state, then re-expands the playlist from its
			// sources.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				processed = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			// Only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			default:
				break;
		}

		if (processed == false)
		{
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Persisting on every pause keeps listIndex current for the next refreshPlaylistView.
		savePlaybackState();

		retainingInstance = false;
	}

	private void savePlaybackState()
	{
		// Stores the first fully visible row, 0 when none is, plus the playlist's state name and
		// current index in this activity's private preferences.
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor ed = settings.edit();

				if (ed != null)
				{
					ed.putInt("listIndex",
							firstVisibleItem);

					// Without a playlist only the scroll row is written.
					if (playlist != null)
					{
						// playbackState is stored by enum name. currentTrack can be -1 when no track
						// is selected.
						ed.putString("playerState",
								playlist.playbackState.name());

						ed.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle and repeat modes:
		MenuItem shuffleButton = menu.findItem(R.id.shuffle_mode);

		if (shuffleButton != null)
		{
			SubMenu subMenu = shuffleButton.getSubMenu();

			if (subMenu != null)
			{
				MenuItem modeItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);

				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatButton = menu.findItem(R.id.repeat_mode);

		if (repeatButton != null)
		{
			SubMenu subMenu = repeatButton.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int resId;

				switch (repeatMode)
				{
					case OFF:
						resId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						resId = R.id.repeat_mode_off;
						break;
				}

				MenuItem modeItem = subMenu.findItem(resId);

				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										 String[] permissions,
										 int[] grantResults)
	{
		// Codes 1 to 3 are the sound kinds sent by requestSetRingtonePermission; a grant sets the
		// stored track as the matching RingtoneManager type, a denial does nothing, and the
		// pending request is cleared afterwards for every code.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the ads are refreshed and the manager's last status decides the
		// reload: EXPANDED runs the expansion again and SAVED reloads the file with a one-day age.
		if (playlistExpandable) {
			AdController.refresh();

			PlaylistStatus playlistStatus = Audio219443_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Stores dialog state, the scroll offset only while the info dialog is open, the refresh
		// flags and the status text, all read back in onCreate.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastRawHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();

				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshAnimationPending);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is kept across a configuration change; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binds the service with a START action unless a binding exists or is in progress,
		// registers the three receivers only when their fields are null, and syncs the controls;
		// onStop undoes each step.
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Start the audio service connection:
		if (serviceBound == false && !serviceStarting)
		{
			serviceStarting = true;
			Intent intent = new Intent("com.zennerel.lagunatalpilihan.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.zennerel.lagunatalpilihan.extra.PLAYER_TYPE", 0);

			this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the service receivers and filters:
		if (audioServiceReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter(
					"com.zennerel.lagunatalpilihan.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.zennerel.lagunatalpilihan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.zennerel.lagunatalpilihan.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.zennerel.lagunatalpilihan.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.zennerel.lagunatalpilihan.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter(
					"com.zennerel.lagunatalpilihan.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.zennerel.lagunatalpilihan.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				this.registerReceiver(ringtoneReceiver, receiverFilter);
			}
		}

		// Enable the playlist receiver:
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zennerel.lagunatalpilihan.Audio219443.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				this.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the rest of the controls from the playback service:
		updateSeekBar();

	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Audio219443_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unregister all the playback listeners and receivers (a binding still connecting too):
		if (serviceBound || serviceStarting) {
			// serviceStarting also triggers the unbind, so a connection still in progress is
			// released too.
			this.unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// The next connection starts the blinker again while paused. A stop mid-cycle can leave
		// the time hidden, so it is forced visible.
		if (blinkController != null)
		{
			blinkController.stop();
		}

		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear view references
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void applyToolbarColors(int textColor)
	{
		// Derives primaryColor from the given text color, or from the toolbar theme when it is -1,
		// and tintColor as a secondary color from the same theme; without a toolbar theme the tint
		// equals the primary color.
		if (textColor == -1)
		{
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (resId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeColor(this, resId));
			}
		}
		else
		{
			primaryColor = textColor;
		}

		tintColor = primaryColor;

		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (resId != 0)
		{
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, resId), primaryColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);

		if (playIcon != null)
		{
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);

		if (titleTextView != null)
		{
			titleTextView.setTextColor(primaryColor);
		}

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(primaryColor);
		}

		ImageView prevTrackButton = (ImageView) findViewById(R.id.prev);

		if (prevTrackButton != null)
		{
			prevTrackButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextTrackButton = (ImageView) findViewById(R.id.next);

		if (nextTrackButton != null)
		{
			nextTrackButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatModeButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null)
		{
			repeatModeButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView durationTextView = (TextView) findViewById(R.id.time_total);
		if (durationTextView != null)
		{
			durationTextView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 leaves the control bar background as is; the text color is applied either
		// way.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout audioControlsLayout = (LinearLayout)
					findViewById(R.id.music_controls);

			if (audioControlsLayout != null)
			{
				audioControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.zennerel.lagunatalpilihan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.zennerel.lagunatalpilihan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
