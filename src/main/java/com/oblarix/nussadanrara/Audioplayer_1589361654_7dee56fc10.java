/*
 * Drives a one-column track list from the playlist its PlaylistManager holds. On create it shows a
 * playlist already loaded, or asks the manager to load PLAYLIST_FILE. The playlist receiver then
 * either redraws, or seeds a catalogue playlist and has the manager expand it. A tapped row opens
 * dialog 3 and starts a TrackLookup thread. The callback classes route the result through
 * onServerTrackLoaded to the UI thread, where they fill the info fields that dialog 2 formats.
 * Those classes read and write the package-private fields directly.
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

// Player screen. Lists the tracks of its playlist; a tap on one looks up its tag under dialog 3
// and shows the track's info in dialog 2.
public class Audioplayer_1589361654_7dee56fc10 extends Activity {
	// The app file the playlist is saved to and loaded from, and the id of a new playlist.
	private static final String PLAYLIST_FILE = "playlist_1589361654.json";
	private static final String PLAYLIST_ID = "catalogue";

	// The URL of the last track that could not be fetched or was too short.
	String failedTrackUrl;
	// The fields dialog 2 shows.
	String infoName;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoCopyright;
	String infoPath;
	boolean infoDialogShown;

	private AudioItemAdapter adapter;
	/**
	 * Kept from onCreateDialog so reloadViewsFromUIThread can update dialog 2's text while it is
	 * open; null until dialog 2 has first been created.
	 */
	private AlertDialog infoDialog;

	// Shows the playlist once the manager has loaded or expanded it. With no saved playlist, it
	// expands the catalogue into a new one.
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The other registered actions, LOADED and EXPANDED, both mean the manager's playlist
			// is current, so it is shown.
			if (Audioplayer_1589361654_7dee56fc10_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandCatalogue();
			}
			else {
				showPlaylist();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new AudioItemAdapter(this::lookUpTrack);
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		list.setAdapter(adapter);
		setContentView(list);
		// The receiver is registered before the load request below, so a quick reply is not
		// missed.
		registerActivityReceivers();
		// A playlist the manager already holds, such as one from an earlier visit, is shown
		// without reading the file again.
		if (Audioplayer_1589361654_7dee56fc10_PlaylistManager.getLoadedPlaylist() != null) {
			showPlaylist();
		}
		else {
			startService(Audioplayer_1589361654_7dee56fc10_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered so the local broadcast manager no longer holds this activity through the
		// receiver.
		unregisterActivityReceivers();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// A placeholder message makes the dialog build its message view, so later setMessage
			// calls have somewhere to put text.
			infoDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_title)
				.setMessage("")
				.setPositiveButton(android.R.string.ok, null)
				.create();
			return infoDialog;
		}
		if (id == 3) {
			// Dialog 3 has no buttons; the callback classes close it with removeDialog(3) once the
			// lookup ends.
			return new AlertDialog.Builder(this).setMessage(R.string.looking_up_track).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			((AlertDialog) dialog).setMessage(infoText());
		}
	}

	void registerActivityReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Audioplayer_1589361654_7dee56fc10_PlaylistManager.ACTION_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1589361654_7dee56fc10_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1589361654_7dee56fc10_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
	}

	void unregisterActivityReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
	}

	// Called on the lookup's thread. Shows the outcome on the UI thread: the toast when there is
	// no track, empty info when it has no tag, else its info.
	void onServerTrackLoaded(final AudioItem item, final TrackResult result) {
		if (result == null) {
			runOnUiThread(new Audioplayer_1589361654_7dee56fc10_LookupFailedToast(this));
		}
		else if (result.info == null) {
			runOnUiThread(new Audioplayer_1589361654_7dee56fc10_NoTrackInfoFallback(this, item));
		}
		else {
			// The callback is built and run inside the UI-thread block, so all its field writes
			// and dialog calls happen there.
			runOnUiThread(() -> new Audioplayer_1589361654_7dee56fc10_TrackInfoCallback(this, item).onTrackInfo(result.info));
		}
	}

	// Refreshes the list and the fields in dialog 2.
	void reloadViewsFromUIThread() {
		// When already on the UI thread, runOnUiThread runs the block at once rather than posting
		// it.
		runOnUiThread(() -> {
			showPlaylist();
			// Null until dialog 2 has been created once; its first showing gets the text from
			// onPrepareDialog instead.
			if (infoDialog != null) {
				infoDialog.setMessage(infoText());
			}
		});
	}

	private void lookUpTrack(AudioItem item) {
		// Shown on the UI thread before the lookup thread starts, and the callbacks post back to
		// the UI thread, so their removeDialog(3) runs after this.
		showDialog(3);
		// One lookup thread per tap. Each callback keeps its own tapped item, so a result is
		// paired with its track even when taps overlap.
		new TrackLookup(item.path, new Audioplayer_1589361654_7dee56fc10_TrackLookupCallback(this, item)).start();
	}

	private void showPlaylist() {
		// Gives an empty list when the manager holds no playlist.
		adapter.setPlaylist(Audioplayer_1589361654_7dee56fc10_PlaylistManager.getLoadedPlaylist());
	}

	// Makes a new playlist the manager's and has the manager add the catalogue's tracks to it and
	// save it, so the next start loads it.
	private void expandCatalogue() {
		Playlist playlist = new Playlist();
		playlist.id = PLAYLIST_ID;
		playlist.title = getString(R.string.catalogue);
		// Installed before the expand request starts, so showPlaylist called in the meantime finds
		// this playlist rather than none.
		Audioplayer_1589361654_7dee56fc10_PlaylistManager.setLoadedPlaylist(playlist);
		// The manager gets resource ids rather than the arrays themselves, and PLAYLIST_FILE names
		// the file it saves to.
		startService(new Intent(Audioplayer_1589361654_7dee56fc10_PlaylistManager.ACTION_EXPAND, null,
				this, Audioplayer_1589361654_7dee56fc10_PlaylistManager.class)
			.putExtra(Audioplayer_1589361654_7dee56fc10_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(Audioplayer_1589361654_7dee56fc10_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(Audioplayer_1589361654_7dee56fc10_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(Audioplayer_1589361654_7dee56fc10_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(Audioplayer_1589361654_7dee56fc10_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
			.putExtra(Audioplayer_1589361654_7dee56fc10_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	private String infoText() {
		// Arguments go in the order name, title, artist, album, path, and the placeholders of the
		// track_info string must follow that order.
		return getString(R.string.track_info, infoName, infoTitle, infoArtist, infoAlbum, infoPath);
	}
}
