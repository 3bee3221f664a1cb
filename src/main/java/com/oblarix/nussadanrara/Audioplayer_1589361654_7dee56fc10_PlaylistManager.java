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
 * PlaylistManager helps manage loading, expanding, and saving playlists
 * in the background.
 *
 * <p>
 *	 The "load" action will load a playlist with the specified filename.<br />
 *	 The "expand" action will expand the previously loaded playlist.  A file name can
 *	 optionally be provided to save the expanded playlist.<br />
 *	 The "save" action will save the loaded playlist with the specified filename.
 * </p>
 *
 * <p>
 * BroadcastReceiver instances can receive status broadcasts from PlaylistManager,
 * such as when a prior load or expansion of a playlist has been completed.
 * The status of an action is stored in shared preferences and added to error broadcasts.
 * </p>
 */
public class Audioplayer_1589361654_7dee56fc10_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = 
        "com.oblarix.nussadanrara.Audioplayer_1589361654_7dee56fc10.PlaylistManager.";

    static final String EXTRA_PREFIX =
        "com.oblarix.nussadanrara.PlaylistManager.extra.";

    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The action constant used to identify when a playlist has been loaded into memory.
     */
    public static final String ACTION_PLAYLIST_LOADED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * The action constant used to identify when a playlist has NOT been loaded into memory.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The action constant used to identify when a playlist has been expanded with
     * additional metadata.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The action constant used to identify when a playlist has been saved to
     * the file system.
     */
    public static final String ACTION_PLAYLIST_SAVED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The action constant used to identify when a playlist action has failed
     * or has been cancelled.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * The extra identifier used to specify the resource id of the array that contains
     * the media file names to be expanded into an extended playlist.
     */
    public static final String EXTRA_FILES_RES_ID =
    	EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * The extra identifier used to specify the resource id of the array that contains
     * titles that describe the media file names to be expanded into an extended playlist.
     */
    public static final String EXTRA_TITLES_RES_ID =
    	EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * The extra identifier used to specify the resource id of the array that contains
     * descriptions of titles that describe the media file names to be expanded into an
     * extended playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    	EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * The extra identifier used to specify the resource id of the array that contains
     * track types to assist in the expansion of media file names to an extended playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    	EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * The extra identifier used to specify whether the expanded playlist should be saved
     * after it has been created upon request.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The extra identifier that specifies the status associated with a playlist
     * after an action has failed or a playlist could not be loaded.
     */
    public static final String EXTRA_STATUS =
    	EXTRA_PREFIX + "STATUS";

    /**
     * The extra identifier used to specify the unique identifier associated with
     * a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
    	EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The extra identifier used to specify the maximum age in milliseconds of a saved
     * playlist file for it to be loaded. A value of 0 or less disables the age check.
     * The default value is 86400000 milliseconds (1 day).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    	EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The shared-preferences file name is the action prefix without its trailing dot.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_PREF = "STATUS";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel request, this flag is never cleared for this service instance.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This is static, so it is shared by every instance of this service in the process and
     * outlives any one of them. Only broadcastLoaded and broadcastExpanded set it from inside the
     * service.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Prepares an Intent that asks this service to load a playlist, without
     * any limit on the age of the saved playlist file.
     *
     * @param context
     *              The context object used to launch the service request.
     * @param filename
     *              The filename associated with the playlist to load.
     * @return Intent instance with the 'load' action to be sent to the service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
        	Audioplayer_1589361654_7dee56fc10_PlaylistManager.ACTION_LOAD, null, context,
        	Audioplayer_1589361654_7dee56fc10_PlaylistManager.class);
        
        intent.putExtra(
        	Audioplayer_1589361654_7dee56fc10_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check. Without this extra, onHandleIntent uses its
        // default of one day.
        intent.putExtra(
        	Audioplayer_1589361654_7dee56fc10_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
        	0L);
        return intent;
    }

    /*
     * Reads the playlist file and returns its playlist, or null if it is missing,
     * unreadable, cancelled or older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxMillisecondsSinceLastAccess) {
        // This stays null for a cancelled, failed, stale, missing or unreadable file; callers tell
        // these cases apart by status.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before load, so time spent reading the file does not count toward
            // its age.
            final long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load sets no status here, so status stays LOADING.
            if( !loader.isCancelled() && !loader.isFailed()) {
                final long timeSinceLastAccess = (currentTime - loader.timestamp);

                // A limit of 0 or less accepts any age. Otherwise the age must be between 0 and
                // the limit, so a timestamp in the future is treated as stale. For example, a file
                // saved 2 days ago has an age of 172800000, which is over the 86400000 default, so
                // it is STALE.
                if(maxMillisecondsSinceLastAccess <= 0
                    || (timeSinceLastAccess >= 0 && timeSinceLastAccess <= maxMillisecondsSinceLastAccess)) {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only for a fresh playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if( loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist){
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String saveToFileName) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING plus an error broadcast.
        if( playlist != null && saveToFileName != null && !"".equals(saveToFileName)) {
            try {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                loader.save(this, saveToFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveToFileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An IOException from save also ends here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveToFileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is written both to the field and to shared preferences, so other components
        // can read it through readStatus.
        saveStatus(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(ACTION_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String statusPref, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if( editor != null) {
        		editor.putString(statusPref, status.name());
        		editor.commit();
        	}
        }
    }

    /**
     * The broadcast carries the current status field, so setStatus must run before this call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    static boolean isExpanding(ContextWrapper context){
        // This reads the persisted status, not the in-memory field, so it works without a running
        // service.
        return readStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(ContextWrapper context){
        final PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING counts as loading, and also as saving in isSaving.
        return playlistStatus.equals(PlaylistStatus.LOADING) || playlistStatus.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context){
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus.equals(PlaylistStatus.SAVING) || playlistStatus.equals(PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS_PREF)) {
        	// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        	// name.
        	playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Constructor.  Sets the name of the IntentService.
     */
    public Audioplayer_1589361654_7dee56fc10_PlaylistManager() {
        super("Audioplayer_1589361654_7dee56fc10_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // The loader is not cancelled while a save is in progress.
        if(status != PlaylistStatus.SAVING
            && loader != null && (loader.isRunning() || loader.isQueued())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Performs actions on a separate thread: loading, expanding and saving playlists.
     *
     * <p>
     *   Each action can have parameters associated with it added to its Intent argument
     *   that helps define how an action should complete.
     * </p>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The maximum age defaults to one day when the extra is absent.
                final long maxMillisecondsSinceLastAccess = intent.getLongExtra(
                	EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails immediately without touching the loader.
                if( filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxMillisecondsSinceLastAccess);
            	// Any cancel seen after loading reports CANCELLED_LOADING, even if a playlist was
            	// read.
            	if (!cancelled && (loader == null || !loader.isCancelled())
            			&& (expander == null || !expander.isCancelled())) {
	                if( playlist != null) {
	                	broadcastLoaded(filename, playlist);
	                }
	                else {
	                	broadcastNotLoaded(filename);
	                }
            	}
            	else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion needs a playlist already set by a load or an earlier expansion.
            	final Playlist currentPlaylist = getLoadedPlaylist();
            	if( currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}
                boolean saveAfterExpanding = false;
                // All four resource ids must be given. The default 0 is not a valid resource id,
                // and getStringArray would throw on it.
                final int fileNamesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int titleDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename still passes this check. savePlaylist then reports
                // ERROR_SAVING after the expanded broadcast.
                if(!"".equals(filename)
                	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                	saveAfterExpanding = true;
                }
                playlist = null;
                if(cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if( currentPlaylist != null) {
                    final Resources resources = getResources();
                	if(resources != null ) {
                		// The expander is stored in the field so that a cancel request or
                		// onDestroy can reach it while tracks are added.
                		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                		if( expander != null) {
		                    String[] fileNames = resources.getStringArray(fileNamesResourceId);
		                    String[] titles = resources.getStringArray(titlesResourceId);
		                    String[] descriptions = resources.getStringArray(titleDescriptionsResourceId);
		                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
		                    expander.creator = currentPlaylist.creator;
		                    expander.info = currentPlaylist.info;
		                    expander.annotation = currentPlaylist.annotation;
		                    expander.image = currentPlaylist.image;
		            		playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                		}
                	}
                }
                // A cancel during expansion wins over a built playlist.
                if( expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                	return;
                }
                if( playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // The expanded broadcast goes out before the optional save, so receivers see
                    // EXPANDED even if the save then fails.
                    broadcastExpanded(playlist);
                    if( saveAfterExpanding) {
                    	savePlaylist(playlist, filename);
                    }
                }
                else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Success or failure is reported by savePlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(getLoadedPlaylist(), filename);
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent result = new Intent();
        result.setAction(ACTION_PLAYLIST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before the broadcast, so receivers calling getLoadedPlaylist get
        // it.
        setLoadedPlaylist(playlist);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastNotLoaded(String filename) {
        Intent result = new Intent();
        result.setAction(ACTION_PLAYLIST_NOT_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent result = new Intent();
        result.setAction(ACTION_PLAYLIST_EXPANDED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one before receivers are told.
        setLoadedPlaylist(playlist);
        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(result);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
    	    final String action = intent.getAction();
    	    // Cancel is handled here on the main thread because onHandleIntent runs queued intents
    	    // one at a time, and it would only see this intent after the current work finished.
    	    if(ACTION_CANCEL.equals(action)) {
    	    	cancelled = true;
    	    	if( loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    	    	}
    	    	if( expander != null) {
    	    		expander.cancel();
    	    	}
    	    	// stopSelf leads to onDestroy, which cancels any loader or expander that is still
    	    	// running or queued.
    	    	stopSelf();
    	    }
        }

        // Every intent, including a cancel, is passed on and queued for onHandleIntent. That
        // method has no branch for cancel and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
