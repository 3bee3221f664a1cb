package com.oblarix.nussadanrara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p> An IntentService subclass for handling asynchronous background processing requests,
 * for example loading or saving playlists.</p>
 *
 */
public class Audioplayer_1589390783_16fba859fb_PlaylistManager extends IntentService {
    // ==== Class Constants ==========================================================================================


    private final static String SHARED_PREFS_NAME = "com.oblarix.nussadanrara.Audioplayer_1589390783_16fba859fb.PlaylistManager";
    /**
     * The status is persisted under this key so the static isLoading, isSaving and isExpanding
     * checks can read it from any Context without a service instance. It holds a PlaylistStatus
     * name, and readStatus parses it with valueOf, so renaming an enum constant makes a previously
     * stored value throw on read.
     */
    private final static String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * The default number of milliseconds that a playlist loaded from a file is considered "fresh", i.e. unexpired.
     * The default value is one day, or 86.400.000 milliseconds.
     */
    final static long DEFAULT_MAX_MILLISECONDS_TO_CACHE_PLAYLIST = 1000L * 60L * 60L * 24L;

    // ---- Action Strings ------------------------------------------------------------------------------------------

    public static String getActionPrefix() {
        // Actions and broadcasts are built on this prefix, while extras use PREFIX below, which is
        // a different string.
        return "com.oblarix.nussadanrara.Audioplayer_1589390783_16fba859fb.PlaylistManager.";
    }

    /**
     * These are computed by a method call, so they are not compile-time constants and cannot be
     * used as switch case labels.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // ---- Extra Strings  ------------------------------------------------------------------------------------------

    private static final String PREFIX = "com.oblarix.nussadanrara.PlaylistManager.";

    /** The filename of the playlist to load or save. */
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /** The resource id of the string-array containing Uri strings. */
    private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";

    /** The resource id of the string-array containing titles. */
    private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";

    /** The resource id of the string-array containing descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /** The resource id of the string-array containing track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";

    /** The boolean extra signaling that the playlist should be saved after expanding it succeeded. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** The age in milliseconds considered fresh.
     * Trying to load a playlist from a file that is older will fail. */
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";


    /** Used for broadcast intents to specify the id of the playlist they refer to, if needed.*/
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

    // ---- Broadcast Action Strings  -------------------------------------------------------------------------------

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

    /** Signals an error condition. Contains the current status as a String extra.*/
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Specify an Intent action that is broadcast when the playlist was loaded successfully. */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Specify an Intent action that is broadcast when the playlist was loaded unsuccessfully. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Specify an Intent action that is broadcast when the playlist was expanded successfully. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Specify an Intent action that is broadcast when a playlist was saved successfully. */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Used for broadcast intents. Contains a String extra with the name of the current status.
     */
    public static final String BROADCAST_PLAYLIST_PARAMETER_KEY_STATUS = PREFIX + "extra.STATUS";


    // ==== Instance Variables =======================================================================================

    private volatile Playlist.PlaylistLoader fileOperation;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /** The manager instance for sending local intents.*/
    private LocalBroadcastManager broadcastManager;

    /** Cancels any loading or expanding that happens. */
    private volatile boolean cancelled;

    /**
     *  Holds the current status of any operation (Loading, Expanding, Saving, cancelling, ...) in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The <code>Playlist</code> object that is currently active.<br/>
     * Loading sets this to the loaded instance when loading completed successfully.<br/>
     * Expanding sets this to the expanded playlist when expanding completed successfully.
     */
    private static Playlist currentPlaylist = null;


    /****
     * Creates an IntentService whose worker thread is named after this class.
     */
    public Audioplayer_1589390783_16fba859fb_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super(Audioplayer_1589390783_16fba859fb_PlaylistManager.class.getSimpleName());
    }


    /**
     * Stores a playlist's file-id into a newly created Intent object.
     *
     * @param packageContext A Context of the package that adds the intent.
     * @param filename The playlist's file name.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1589390783_16fba859fb_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the age check, so playlists loaded through this intent are accepted
        // however old they are. DEFAULT_MAX_MILLISECONDS_TO_CACHE_PLAYLIST applies only when the extra
        // is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    /**
     * Loads a playlist from the files storage, if a not too old playlist backup file exists.
     * @param playlistFileId The playlistFileId of the playlist to load.
     * @param maxAllowedAgeMillis Maximal allowed Age in milliseconds. Pass 0 to skip the age check.
     */
    private Playlist loadPlaylist(String playlistFileId, final long maxAllowedAgeMillis) {
        Playlist result = null;
        fileOperation = new Playlist.PlaylistLoader();

        if (fileOperation != null) {
            try {
                // Age is measured from the start of loading, so the time the load itself takes
                // does not count against the limit.
                final long loadingStartedAt = System.currentTimeMillis();
                fileOperation.load(this, playlistFileId);

                // On a cancelled load no status is set here, and the caller's LOADING status
                // stays in place.
                if (!fileOperation.isCancelled() && !fileOperation.isFailed()) {
                    final long age = loadingStartedAt - fileOperation.timestamp;

                    // A limit of zero or less disables the check. Otherwise a negative age, from a
                    // file modified after loading started, counts as stale. Example: a limit of
                    // 86,400,000 with timestamp 3,600,000 ms before the start gives an age of
                    // 3,600,000, which is fresh.
                    if (maxAllowedAgeMillis <= 0L || (age >= 0L && age <= maxAllowedAgeMillis)) {
                        result = fileOperation.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is notified here, before onHandleIntent checks for
                        // cancellation and before it sets currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileOperation.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The FileNotFoundException catch must stay before the IOException one, since it
                // is a subclass and the compiler rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Sets the playlist that is currently active.
     *
     * @param playlist The new active playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Set a new status value and save it to the shared preferences.
     *
     * @param newStatus The new status value to set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, then the value is written with commit, which is synchronous,
        // so each transition blocks the calling thread until the preferences are stored.
        status = newStatus;
        saveStatus(SHARED_PREFS_KEY_STATUS, newStatus);
    }


    /**
     * Saves a status value to the shared preferences, using an arbitrary identifier.
     * @param identifier The identifier of the shared preference to set.
     * @param value The new value of the preference to save.
     */
    private void saveStatus(final String identifier, final PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name so readStatus can turn it back with valueOf.
                editor.putString(identifier, value.name());
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts an error together with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(Audioplayer_1589390783_16fba859fb_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the call, so callers set the error status before
        // broadcasting.
        intent.putExtra(Audioplayer_1589390783_16fba859fb_PlaylistManager.BROADCAST_PLAYLIST_PARAMETER_KEY_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1589390783_16fba859fb_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1589390783_16fba859fb_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        // Local broadcasts reach only receivers registered in this process. broadcastManager is
        // set in onCreate.
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts that the playlist was saved.
     * @param filename The file name the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(Audioplayer_1589390783_16fba859fb_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1589390783_16fba859fb_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

    }


    /**
     * Determines, if a playlist is currently expanding, based on the persisted status.
     *
     * @param context A Context to read the persisted status with.
     * @return true, if playlist expanding is in progress. false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns the active playlist, if it has been fully loaded from a backup or expanded.
     * @return The active Playlist object.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Determines, if a playlist is currently being loaded, i.e. the persisted status is
     * either LOADING or EXPANDING.
     *
     * @param context A Context to read the persisted status with.
     * @return true, if playlist loading is in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving. The persisted value stays until the next
        // setStatus, including after the service has stopped.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Determines, if a playlist is currently being saved, i.e. the persisted status is
     * either SAVING or EXPANDING.
     *
     * @param context A Context to read the persisted status with.
     * @return true, if playlist saving is in progress.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the most recent status value that has been persisted by the PlaylistManager.
     *
     * @param context A Context to read the shared preferences with.
     * @return The persisted status, or UNKNOWN if none was saved.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_KEY_STATUS)) {
            String status = sharedPreferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // saving should not be interrupted.
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, the loader that performs the save is left running. Otherwise a running
            // or queued load is marked cancelled.
            if (fileOperation != null) {
                if (fileOperation.isRunning() || fileOperation.isQueued()) {
                    fileOperation.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
            }
        }
        // The expander is cancelled regardless of the status.
        if (expander != null && (expander.isRunning() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Processes an incoming Intent.
     *
     * ACTION_LOAD        Loads a playlist from a file on a background thread.
     * ACTION_EXPAND      Expands the current playlist on a background thread by adding tracks from resources.
     * ACTION_SAVE        Saves the current playlist to a file.
     * ACTION_CANCEL      Handled in onStartCommand().
     *
     * @param intent the Intent to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns without changing the persisted status.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent always carry 0 here. The default is one day in
            // milliseconds.
            final long maxAllowedAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_MILLISECONDS_TO_CACHE_PLAYLIST);

            // A missing or empty filename fails before any file access.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // try to load the cached version
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAllowedAgeMillis);

                // Broadcast loading result
                if ((cancelled) || (fileOperation != null && fileOperation.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation is checked after loading, so a playlist that did load is
                    // dropped here and not made current. An expander cancelled earlier also counts
                    // as cancellation.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction(Audioplayer_1589390783_16fba859fb_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(Audioplayer_1589390783_16fba859fb_PlaylistManager.EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(Audioplayer_1589390783_16fba859fb_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction(Audioplayer_1589390783_16fba859fb_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(Audioplayer_1589390783_16fba859fb_PlaylistManager.BROADCAST_PLAYLIST_PARAMETER_KEY_STATUS, status.name());
                        notLoadedIntent.putExtra(Audioplayer_1589390783_16fba859fb_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // While EXPANDING, isLoading and isSaving both return true.
            setStatus(PlaylistStatus.EXPANDING);
            // add new tracks from the string array resources passed as extras

            final Playlist    preExpandedPlaylist = currentPlaylist;

            // Expanding needs a current playlist from an earlier load, an earlier expansion or
            // setCurrentPlaylist.
            if (preExpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String      preExpandedPlaylistId = preExpandedPlaylist.id;
                Playlist          expandedPlaylist = null;
                Resources         resources = null;
                String[]          files = null;
                String[]          titles = null;
                String[]          descriptions = null;
                String[]          types = null;

                // Determine what item were passed as extras
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. A missing one passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean shouldSavePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, preExpandedPlaylist.id);
                    return;
                } else {
                    resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before tracks are added, so
                        // onStartCommand and onDestroy can cancel it while addTracks runs.
                        expander = new Playlist.PlaylistExpander(preExpandedPlaylist.id, preExpandedPlaylist.title);
                        if (expander != null) {
                            // All four resource ids are required. A missing extra yields id 0, for
                            // which getStringArray throws Resources.NotFoundException.
                            files = resources.getStringArray(filesResourceId);
                            titles = resources.getStringArray(titlesResourceId);
                            descriptions = resources.getStringArray(descriptionsResourceId);
                            types = resources.getStringArray(typesResourceId);

                            // Copy the remaining properties of the current playlist to the expander
                            expander.currentTrack = preExpandedPlaylist.currentTrack;
                            expander.repeatMode = preExpandedPlaylist.repeatMode;
                            expander.position = preExpandedPlaylist.position;

                            expander.shuffle = preExpandedPlaylist.shuffle;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service receives the expanded playlist. currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction(Audioplayer_1589390783_16fba859fb_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(Audioplayer_1589390783_16fba859fb_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (shouldSavePlaylistAfterExpanding) {
                            // Saving runs synchronously on this worker thread, so the final
                            // persisted status becomes SAVED or ERROR_SAVING rather than EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, preExpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, preExpandedPlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves the shared current playlist. The intent supplies only the filename.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent processes intents
            // one at a time, and a queued CANCEL would only be seen after the running operation
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets the flag, so every later LOAD or EXPAND handled by
                // this instance takes its cancelled branch.
                cancelled = true;
                if (fileOperation != null) {
                    fileOperation.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent still goes to super, which queues it. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Saves the Playlist object to a file.
     * @param currentPlaylist The playlist to be saved. If null, an error is broadcast.
     * @param filename The file where to save the playlist. If null or empty, an error is broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save uses a PlaylistLoader stored in fileOperation, which onDestroy leaves alone
            // while the status is SAVING.
            fileOperation = new Playlist.PlaylistLoader(currentPlaylist);

            if (fileOperation != null) {
                try {
                    fileOperation.save(this, filename);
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
}
