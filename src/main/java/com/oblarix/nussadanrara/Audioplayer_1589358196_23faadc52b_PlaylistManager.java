/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Callers start it with intents such as createLoadIntent.
 * onHandleIntent dispatches on the action: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, and expansion drives a Playlist.PlaylistExpander. Each status change is
 * recorded both in a volatile field and in private shared preferences, so the static isLoading,
 * isExpanding and isSaving can answer from any component. The loaded or expanded playlist sits in
 * a static field that outlives the service instance, and a cancel intent is acted on from the main
 * thread.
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
 * As an IntentService, queued intents are handled one after another on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread.
 */
public class Audioplayer_1589358196_23faadc52b_PlaylistManager extends IntentService {
	// Actions
	private static final String ACTION_LOAD = "com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager.action.CANCEL";
	
	// Parameters
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.oblarix.nussadanrara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * FILENAME, STATUS and PLAYLIST_ID are also put on the outgoing broadcasts. These keys do not
	 * begin with the prefix returned by getActionPrefix.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.oblarix.nussadanrara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.oblarix.nussadanrara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblarix.nussadanrara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblarix.nussadanrara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.oblarix.nussadanrara.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblarix.nussadanrara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.oblarix.nussadanrara.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.oblarix.nussadanrara.PlaylistManager.extra.PLAYLIST_ID";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * A cancel intent writes this on the main thread and the worker reads it, hence volatile.
	 * Nothing resets it to false, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * These hold the current worker objects so that a cancel or onDestroy on the main thread can
	 * reach them. savePlaylist replaces playlistLoader with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value last written to shared preferences. broadcastError reads it to report why
	 * an action failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Being static, it survives the service being destroyed and is shared with callers of
	 * getCurrentPlaylist. It changes only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Every ACTION_ and BROADCAST_ string starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589358196_23faadc52b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the stored status, not a live service, so the answer reflects the last status written
	 * even after the service has stopped. EXPANDING counts here as loading, and in isSaving as
	 * saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audioplayer_1589358196_23faadc52b_PlaylistManager() {
		super("Audioplayer_1589358196_23faadc52b_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A cancel is acted on here because onHandleIntent would reach it only after the running job
	 * ends, and it has no branch for it anyway. The worker objects are flagged, then stopSelf ends
	 * the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * While the status is SAVING the loader is left alone, so a save in progress is not cancelled.
	 * An expander that is running or queued is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isQueued())) {
				playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isQueued())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	// This method is invoked from a worker thread.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Load a playlist.
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the default allows a playlist up to one day old.
				// createLoadIntent always sends 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Any cancellation, whether through the flag, the loader or the expander,
					// discards the result even when a playlist was read. CANCELLED_LOADING is
					// reported instead, and currentPlaylist is left unchanged.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							
							// Broadcast a "playlist loaded" message.
							
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so a receiver calling getCurrentPlaylist sees the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							
							// Broadcast a "playlist not loaded" message.
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				// Expand the current playlist.
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever currentPlaylist holds when this intent is handled,
				// so it must follow a successful load or setCurrentPlaylist. Without one,
				// ERROR_EXPANDING is reported with neither a filename nor an id.
				Playlist originalPlaylist = currentPlaylist;
				String originalPlaylistId;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameForSave = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag and a filename that is not empty.
					// savePlaylist checks the filename again.
					boolean saveAfterExpanding = (!"".equals(filenameForSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					/* Retrieve the files, titles, descriptions and track types arrays from the application's resources and
					   expand the original playlist with them. */
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts ends here with
					// CANCELLED_EXPANDING, and no expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander starts from the original playlist's arrays under
								// its id and title. addTracks then takes the four resource arrays,
								// and build produces the new playlist.
								playlistExpander.files = originalPlaylist.files;
								playlistExpander.titles = originalPlaylist.titles;
								playlistExpander.descriptions = originalPlaylist.descriptions;
								playlistExpander.trackTypes = originalPlaylist.trackTypes;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel seen on the expander overrides its result, so a playlist built
					// before the cancel is dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before currentPlaylist is replaced and before
							// the broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								
								// Broadcast a "playlist expanded" message.
								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save runs on the same worker, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING, each with its own
							// broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filenameForSave);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if (ACTION_SAVE.equals(action)) {
				
				// Save the current playlist.
				
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Returns null on every failure and sets a status saying why. A cancelled load leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load runs, so the age is measured from the start of the
				// load.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long playlistAge = (timeNow - playlistLoader.timestamp);
					// A negative age (timestamp in the future) also counts as stale. For example,
					// with a max age of 86400000 and timestamp 25 hours earlier, the age is
					// 90000000, which makes it STALE.
					if (maxAgeMilliseconds > 0 && 
							(playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException exc) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first for NOT_FOUND to be reported rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * On success it sets SAVED and broadcasts the filename. A null playlist, a null or empty
	 * filename, or an IOException sets ERROR_SAVING and sends an error broadcast that carries the
	 * filename when it is not null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Because this loader is stored while the status is SAVING, onDestroy will not cancel
			// it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException exc) {
				exc.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field and the preference are updated together. commit writes before returning, so
	 * readStatus sees the new status as soon as this call ends.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The reason comes from the status field, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. Otherwise the stored name is turned back
	 * into the enum with valueOf.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.oblarix.nussadanrara.Audioplayer_1589358196_23faadc52b.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(status);
		}
		return playlistStatus;
	}
	
}
