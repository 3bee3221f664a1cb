/*
 * Activity that lists a playlist in a one-column RecyclerView and looks up a track's tags when it
 * is tapped. The playlist lives in the PlaylistManager's static current playlist. If that is set,
 * onCreate shows it; otherwise it asks the service to load the saved file and waits for a local
 * broadcast. When nothing was saved, it expands the resource catalogue into a new playlist. A tap
 * shows dialog 3 and starts a TrackLookup whose callback calls showTrackResult. The handler chosen
 * there runs on the UI thread, fills the info fields and shows dialog 2, whose text
 * onPrepareDialog builds from those fields.
 */
package com.oblarix.nussadanrara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

/**
 * <p>Player screen. It lists the tracks of its playlist; a tap on one looks up its tag under
 * dialog 3 and shows the track's details in dialog 2.</p>
 */
public class Audioplayer_1589390783_16fba859fb extends Activity {
    // ==== Class Constants ==========================================================================================

    /** The extras the playlist manager reads. */
    private static final String EXTRA_PREFIX = "com.oblarix.nussadanrara.PlaylistManager.extra.";

    /** The app file the playlist is saved to and loaded from. */
    private static final String PLAYLIST_FILE = "playlist_1589390783.json";

    /** The id of a new playlist. */
    private static final String PLAYLIST_ID = "catalogue";

    // ==== Instance Variables =======================================================================================

    /** The message of the last lookup that could not fetch its track or got too little back. */
    String trackInfoError;

    /** The fields dialog 2 shows. */
    String infoItemTitle;
    /**
     * Artist, song and album come from the looked-up tags and are blank when there are none; the
     * result handlers always set infoComment blank.
     */
    String infoArtist;
    String infoSong;
    String infoAlbum;
    String infoComment;
    String infoItemDescription;
    boolean trackInfoShown;

    /**
     * Created in onCreate and given the current playlist by showPlaylist; a tap on an item calls
     * lookUpTrack.
     */
    private AudioItemAdapter adapter;
    /**
     * Null until dialog 2 is first created; reloadViews updates its message only once it exists.
     */
    private AlertDialog infoDialog;

    /**
     * Shows the playlist once the manager has loaded or expanded it. With no saved playlist, it expands the
     * catalogue into a new one.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action in the filter, LOADED or EXPANDED, means the manager's current
            // playlist is ready to show.
            if (Audioplayer_1589390783_16fba859fb_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandCatalogue();
            } else {
                showPlaylist();
            }
        }
    };


    // ==== Lifecycle ================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new AudioItemAdapter(this::lookUpTrack);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        setContentView(list);
        // Receivers are registered before the load service starts, so the LOADED or NOT_LOADED
        // broadcast cannot arrive unheard.
        registerReceivers();

        // A playlist the manager already holds is shown at once and the load is skipped.
        if (Audioplayer_1589390783_16fba859fb_PlaylistManager.getCurrentPlaylist() != null) {
            showPlaylist();
        } else {
            startService(Audioplayer_1589390783_16fba859fb_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }


    @Override
    protected void onDestroy() {
        // Unregistering here stops the local broadcast manager from holding and calling into a
        // destroyed activity.
        unregisterReceivers();
        super.onDestroy();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id until removeDialog. The empty message gives the
        // AlertDialog a message view that onPrepareDialog and reloadViews can fill later.
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        }
        // Dialog 3 is the lookup-in-progress message; the result handlers remove it, so each
        // lookup builds a new one.
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.looking_up_track).create();
        }
        return super.onCreateDialog(id);
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so the text reflects the fields set just
        // before showDialog(2).
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(infoText());
        }
    }


    // ==== Methods ==================================================================================================

    /**
     * Called on the lookup's thread. Shows the outcome on the UI thread: the toast when there is no track, empty
     * details when it has no tag, else its details.
     */
    void showTrackResult(final AudioItem item, final TrackResult result) {
        // Three outcomes. A null result shows the failure toast. A result whose info is null shows
        // the item's name and description with blank tags. Otherwise TrackInfoCallback copies
        // result.info.
        if (result == null) {
            runOnUiThread(new Audioplayer_1589390783_16fba859fb_LookupFailedToast(this));
        } else if (result.info == null) {
            runOnUiThread(new Audioplayer_1589390783_16fba859fb_NoTrackInfoFallback(this, item));
        } else {
            // The callback is built inside the lambda, so it is both created and run on the UI
            // thread.
            runOnUiThread(() -> new Audioplayer_1589390783_16fba859fb_TrackInfoCallback(this, item).onTrackInfo(result.info));
        }
    }


    /**
     * Refreshes the list and the details in dialog 2, on the UI thread.
     */
    void reloadViews() {
        // runOnUiThread posts the lambda, or runs it at once when already on the UI thread, so
        // views are only touched there.
        runOnUiThread(() -> {
            showPlaylist();
            if (infoDialog != null) {
                infoDialog.setMessage(infoText());
            }
        });
    }


    void registerReceivers() {
        // The filter takes the three manager broadcasts that playlistReceiver tells apart.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1589390783_16fba859fb_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1589390783_16fba859fb_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1589390783_16fba859fb_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    }


    void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    }


    private void lookUpTrack(AudioItem item) {
        showDialog(3);
        // The callback keeps this item, so the result is shown for the track that was tapped.
        new TrackLookup(item.path, new Audioplayer_1589390783_16fba859fb_TrackLookupCallback(this, item)).start();
    }


    private void showPlaylist() {
        // Reads the manager's static playlist on every call, so the list reflects what the service
        // last set.
        adapter.setPlaylist(Audioplayer_1589390783_16fba859fb_PlaylistManager.getCurrentPlaylist());
    }


    /**
     * Makes a new playlist the manager's and has the manager add the catalogue's tracks to it and save it, so the
     * next start loads it.
     */
    private void expandCatalogue() {
        // The empty playlist is made current before the service starts, so the manager can fill it
        // and the EXPANDED broadcast's showPlaylist finds it.
        Playlist playlist = new Playlist();
        playlist.id = PLAYLIST_ID;
        playlist.title = getString(R.string.catalogue);
        Audioplayer_1589390783_16fba859fb_PlaylistManager.setCurrentPlaylist(playlist);
        // The four resource arrays are passed by id. FILENAME is the same PLAYLIST_FILE that
        // onCreate loads, so with SAVE_AFTER_EXPANDING set the next start finds a saved playlist.
        startService(new Intent(Audioplayer_1589390783_16fba859fb_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1589390783_16fba859fb_PlaylistManager.class)
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }


    private String infoText() {
        // Arguments fill the track_info format in this order: item title, song, artist, album,
        // description; infoComment is not part of the text.
        return getString(R.string.track_info, infoItemTitle, infoSong, infoArtist, infoAlbum, infoItemDescription);
    }
}
