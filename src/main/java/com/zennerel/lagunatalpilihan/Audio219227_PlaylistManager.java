/*
 * Runs playlist load, expand and save requests on a background worker thread and reports each
 * outcome through broadcasts. Intents with ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE are
 * dispatched by onHandleIntent. loadPlaylist and savePlaylist wrap Playlist.PlaylistLoader, and
 * the expand path builds a Playlist.PlaylistExpander from string-array resources. A successful
 * load or expand is kept in the static currentPlaylist, which later expand and save requests read,
 * so a load must succeed before they have a playlist to work on. Each step writes a PlaylistStatus
 * to a field and to shared preferences, where readStatus and its helpers let other components
 * query progress. ACTION_CANCEL is handled in onStartCommand so it can flag work that is already
 * running.
 */
package com.zennerel.lagunatalpilihan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219227_PlaylistManager extends IntentService {
	/**
	 * Prefix for every action, broadcast and extra name, which ties them to the app's package.
	 */
	static final String PACKAGE_NAME = Audio219227_PlaylistManager.class.getPackage().getName();

	/**
	 * Name of the private SharedPreferences file that holds the last status under KEY_STATUS.
	 */
	static final String PREFERENCES_KEY = PACKAGE_NAME + ".Audio219227.PlaylistManager";
	static final String KEY_STATUS = "STATUS";
	
	static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio219227.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio219227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio219227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio219227.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_ERROR = PACKAGE_NAME + ".Audio219227.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Request actions accepted by the service; ACTION_CANCEL is also intercepted in onStartCommand
	 * before queuing.
	 */
	public static final String ACTION_LOAD = PACKAGE_NAME + ".Audio219227.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio219227.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio219227.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".Audio219227.PlaylistManager.action.SAVE";

	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Default maximum age when a load intent has no EXTRA_MAX_AGE_MILLISECS: 24*60*60*1000 =
	 * 86,400,000 ms, which fits in an int.
	 */
	private static final int TWENTY_FOUR_HOURS = (24 * 60 * 60 * 1000);
	
	/**
	 * Static, so it outlives a single service instance; load, expand and save share it, as do
	 * other classes through the getter and setter.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and a cancel reaches work in progress through these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by ACTION_CANCEL and never reset in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled; 
	/**
	 * Mirrors the value persisted by setStatus; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_KEY, Context.MODE_PRIVATE);
		
		if (settings != null) {
			if ( settings.contains(KEY_STATUS)) {
				String statusString =
					settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	/**
	 * EXPANDING counts both as loading and as saving in the helpers below.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Updates the field and commits the name synchronously, so a readStatus call elsewhere sees
	 * the change once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The string names the worker thread.
	 */
	public Audio219227_PlaylistManager() {
		super("Audio219227_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * that is still running in onHandleIntent. The cancel intent is still passed to super and
	 * queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					// The loader is stopped by setting its state directly, while the expander has
					// its own cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status goes to LOADING here; loadPlaylist then sets FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);

				// A value of 0 or less turns off the age check in loadPlaylist.
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								TWENTY_FOUR_HOURS);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel flagged on the service, the loader or the expander turns the result
					// into CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						// EXTRA_STATUS holds STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							Intent report = new Intent();

							report.setAction(ACTION_PLAYLIST_NOT_LOADED);
							report.addCategory(Intent.CATEGORY_DEFAULT);

							report.putExtra(EXTRA_STATUS, status.name());
							report.putExtra(EXTRA_FILENAME, filename);

							this.sendBroadcast(report);
						} else {

							if (playlist != null) {
								Intent report = new Intent();

								report.setAction(ACTION_PLAYLIST_LOADED);
								report.addCategory(Intent.CATEGORY_DEFAULT);

								// Only a successful load replaces the shared playlist; a failed
								// load leaves the previous one in place.
								currentPlaylist = playlist;
								
								report.putExtra(EXTRA_FILENAME, filename);

								this.sendBroadcast(report);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Expansion works on whatever the last load or expand stored; if nothing is
				// stored, ERROR_EXPANDING is reported with neither a filename nor an id.
				Playlist playlistToExpand = currentPlaylist;
				
				String playlistToExpandId = null;
				if (playlistToExpand != null) {
					playlistToExpandId = playlistToExpand.id;

					// Each resource id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty name enables the flag; a null name still passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					} else if (playlistToExpand != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Each request gets a new expander that copies the source playlist's
							// id, name and metadata, then takes parallel arrays of files, titles,
							// descriptions and track types.
							playlistExpander =
								new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								String[] fileStrings =
									res.getStringArray(filesResId);
								String[] titleStrings =
									res.getStringArray(titlesResId);
								String[] descriptionStrings =
									res.getStringArray(descriptionsResId);
								String[] trackTypeStrings =
									res.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.genre = playlistToExpand.genre;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.copyright = playlistToExpand.copyright;
								expandedPlaylist =
									playlistExpander
										.setTracks(fileStrings, titleStrings,
											descriptionStrings, trackTypeStrings)
										.expand();
							}
						}
					}

					// A cancel that arrives during setTracks or expand wins over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					} else if (!cancelled || playlistExpander != null) {
						// A cancel flagged before the start was reported above.
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistToExpandId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {

								Intent report = new Intent();

								report.setAction(ACTION_PLAYLIST_EXPANDED);
								report.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist see the expanded one.
								currentPlaylist = expandedPlaylist;
								report.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);

								this.sendBroadcast(report);
							}

							// Saving after the EXPANDED broadcast moves the status on to SAVING,
							// then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared playlist; savePlaylist reports ERROR_SAVING if none is loaded
				// or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * Cancels loader and expander work that is pending or running when the service ends; the
	 * loader is left alone while the status is SAVING, so a save running in it continues.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Reads only the header first, so the timestamp is checked before the full playlist is read.
	 * Example: with maxAge 86,400,000 and a header stamped 90,000,000 ms ago, pastAge exceeds
	 * maxAge, so the status becomes STALE and null is returned. Null also comes back on cancel or
	 * failure; a cancelled header read leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			// Now is sampled before loadHeader, so time spent reading the header does not count
			// toward the age.
			long timeStamp = System.currentTimeMillis();
			try {
				playlistLoader.loadHeader(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long pastAge = timeStamp - playlistLoader.timestamp;

					// A stored playlist older than maxAge, or dated in the future, is stale
					if (maxAge > 0 &&
						(pastAge < 0 || 
						pastAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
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
	 * Wraps the playlist in a new loader that replaces the field, so a later onDestroy or cancel
	 * sees the save loader. Only a successful write returns early with SAVED and
	 * ACTION_PLAYLIST_SAVED; bad input or any I/O exception falls through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent report = new Intent();

				report.setAction(ACTION_PLAYLIST_SAVED);
				report.addCategory(Intent.CATEGORY_DEFAULT);

				report.putExtra(EXTRA_FILENAME, filename);

				this.sendBroadcast(report);
				return;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * EXTRA_STATUS carries the current status name, so callers set the status first; the filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorReport = new Intent();

		errorReport.setAction(ACTION_PLAYLIST_ERROR);
		errorReport.addCategory(Intent.CATEGORY_DEFAULT);

		errorReport.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorReport.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorReport.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		this.sendBroadcast(errorReport);
	}
}
