/*
 * Runs playlist loading, expansion and saving one command at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from other components. A static field caches the playlist last
 * loaded or expanded. Expanding and saving both read that cache, so a load or a setCurrentPlaylist
 * call must come first. Cancel requests skip the queue in onStartCommand and flag the running
 * loader or expander.
 */
package com.oblarix.nussadanrara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues incoming intents and passes them one by one to onHandleIntent on a single
 * background thread.
 */
public class Audioplayer_1589390262_85176c3387_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_BASE = "com.oblarix.nussadanrara.Audioplayer_1589390262_85176c3387.PlaylistManager.";
	/**
	 * Command actions the service accepts; each starts with ACTION_BASE.
	 */
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	// Events
	private static final String EVENT_BASE = ACTION_BASE + "broadcast.";
	/**
	 * Outgoing broadcast actions; EVENT_BASE extends ACTION_BASE, so the prefix from
	 * getActionPrefix also matches every event.
	 */
	private static final String EVENT_PLAYLIST_LOADED = EVENT_BASE + "PLAYLIST_LOADED";
	private static final String EVENT_PLAYLIST_NOT_LOADED = EVENT_BASE + "PLAYLIST_NOT_LOADED";
	private static final String EVENT_PLAYLIST_EXPANDED = EVENT_BASE + "PLAYLIST_EXPANDED";
	private static final String EVENT_PLAYLIST_SAVED = EVENT_BASE + "PLAYLIST_SAVED";
	private static final String EVENT_ERROR = EVENT_BASE + "ERROR";

	// Extras (input)
	private static final String EXTRA_BASE = "com.oblarix.nussadanrara.PlaylistManager.";
	/**
	 * Extras use EXTRA_BASE, a prefix different from ACTION_BASE.
	 */
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ "extra.TRACK_TYPES_RES_ID";
	/**
	 * Any value of zero or less turns off the age check in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ "extra.MAX_AGE_MILLISECS";

	// Extras (output)
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	/**
	 * Output extra with the id of the loaded, expanded or failed playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

	// Prefs
	private static final String PREFS = "com.oblarix.nussadanrara.Audioplayer_1589390262_85176c3387.PlaylistManager";
	/**
	 * The stored value is a PlaylistStatus name, which readStatus turns back into the enum with
	 * valueOf.
	 */
	private static final String PREFS_STATUS = "STATUS";

	// Misc
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only by a cancel in onStartCommand, on the main thread, and read on the worker;
	 * nothing here resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker assigns these while onStartCommand and onDestroy, on the main
	 * thread, read them to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcaster;

	// Current playlist
	private static Playlist currentPlaylist;

	/**
	 * Reads the last stored status from the shared preferences
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when the key is missing; a stored string that is not a constant name
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			playlistStatus = PlaylistStatus.valueOf(prefs
					.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	/**
	 * Constructor
	 */
	public Audioplayer_1589390262_85176c3387_PlaylistManager() {
		// The name passed here becomes the name of the worker thread.
		super(Audioplayer_1589390262_85176c3387_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent to start the service with ACTION_LOAD
	 * 
	 * @param context
	 *            To retrieve the intent's context
	 * @param filename
	 *            The playlist filename
	 * @return The intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component intent, so only this service receives the command.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1589390262_85176c3387_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
		// falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
		return intent;
	}

	/**
	 * Returns ACTION_BASE, which also begins every EVENT_ string, so one prefix match covers both
	 * commands and broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Loads the specified playlist
	 * 
	 * @param filename
	 *            The filename
	 * @return The loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Stored in the field so a cancel arriving during load() can reach this loader.
		loader = new Playlist.PlaylistLoader();
		try {
			// The age is measured from when this load began. Example: a start of 100,000,000 and a
			// timestamp of 99,000,000 give an age of 1,000,000 ms, which is under one day, so the
			// playlist is read.
			long startMillis = System.currentTimeMillis();

			if (loader != null) {
				loader.load(this, filename);
				// After a cancelled load the playlist stays null and the status stays LOADING.
				// The caller then reports cancellation. A failed load is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillis = startMillis - loader.timestamp;
					// A timestamp later than the start gives a negative age and also counts as
					// stale; a stale result returns null, and the caller then broadcasts
					// NOT_LOADED with status STALE.
					if ((maxAgeMillis > 0L) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the playlist before onHandleIntent
						// caches it and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Overrides the current playlist
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Seeds the static cache that ACTION_EXPAND and ACTION_SAVE read; the cache is shared by
		// every instance.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty filename is reported as ERROR_SAVING; the broadcast
		// carries that status.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one that wraps the playlist; onDestroy leaves the
			// loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the status in memory and in the shared preferences
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the status is persisted and before any broadcastError call,
		// because that method reads the field.
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast that the playlist is saved
		Intent intent = new Intent();
		intent.setAction(EVENT_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast that the playlist has had a problem
		Intent intent = new Intent();
		intent.setAction(EVENT_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers set the failure status before calling.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so the answer reflects the last status written even if no
		// instance is running.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// Expansion counts as loading.
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// Expansion also counts as saving, since an expand can end with a save.
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isQueued())) {
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isQueued()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles one command at a time on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			/*
			 ******************* ACTION_LOAD *********************
			 */
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoading reports true for the whole command.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxCacheAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxCacheAgeMillis);
					// Checked before the null test because a cancelled load also returns null; a
					// cancelled expander left over from an earlier command on this instance also
					// leads here.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast that a new playlist was loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(EVENT_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// In-memory cache...
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra says which
						// one happened.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}

			}
			/*
			 ******************* ACTION_EXPAND *********************
			 */
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Required fields: playlist, resource ids...
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String unexpandedPlaylistId = unexpandedPlaylist.id;

				// All four ids must name string array resources, since each is passed to
				// getStringArray below.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save; a missing filename passes this test and
				// later fails in savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// A cancel received before this command started stops it before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								unexpandedPlaylist.id,
								unexpandedPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);

							// The new playlist keeps the metadata of the cached one and gets its
							// tracks from the four arrays.
							expander.annotation = unexpandedPlaylist.annotation;
							expander.image = unexpandedPlaylist.image;
							expander.creator = unexpandedPlaylist.creator;
							expander.genre = unexpandedPlaylist.genre;

							expandedPlaylist = expander.addTracks(
									files, titles,
									descriptions,
									types).build();
						}
					}
				}

				// Catches a cancel that arrived while the tracks were being built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				} else if (expandedPlaylist != null) {
					// Broadcast that the playlist has been expanded
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service is told first, then the cache and the broadcast are
					// updated.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(EVENT_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Runs after the EXPANDED broadcast; the status then moves on to SAVING, and
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
			}
			/*
			 ******************* ACTION_SAVE *********************
			 */
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the cached playlist; a null cache ends in ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			/*
			 ******************* ACTION_CANCEL *********************
			 */
			else if (ACTION_CANCEL.equals(action)) {
				// Ignored here; see ACTION_CANCEL in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here so it is not queued behind the running command
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread while the worker may be busy, so the running loader or
			// expander sees the cancel right away.
			cancelled = true;
			if (loader != null) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service triggers onDestroy, which cancels any loader or expander that
			// is still queued or running.
			stopSelf();
		}
		// The super call still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
