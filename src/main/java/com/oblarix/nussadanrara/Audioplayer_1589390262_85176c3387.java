/*
 * Same list-and-lookup flow as the other player screen, wired to its own PlaylistManager through
 * strings built from the manager's action prefix. A tapped row shows dialog 3 and starts a
 * TrackLookup. handleTrackResult posts the outcome to the UI thread, where the callback classes
 * fill the track fields. Dialog 2, the now-playing notification and loadItem all read those
 * fields. loadItem starts AudioService with trackLocation only once trackInfoReady is set.
 */
package com.oblarix.nussadanrara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

/**
 * The player screen. It lists the tracks of its playlist; a tap on one looks up its tag under
 * dialog 3, shows the track in dialog 2 and in the now-playing notification, and has AudioService
 * play it.
 */
public class Audioplayer_1589390262_85176c3387 extends Activity {

	// The manager's action, broadcast and extra strings, written out as it reads and sends them
	private static final String ACTION_BASE = Audioplayer_1589390262_85176c3387_PlaylistManager.getActionPrefix();
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String EVENT_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String EVENT_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EVENT_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Not derived from ACTION_BASE: extras are keyed under this fixed prefix, which must match the
	 * manager's extra names exactly.
	 */
	private static final String EXTRA_BASE = "com.oblarix.nussadanrara.PlaylistManager.extra.";

	// Playlist
	private static final String PLAYLIST_FILE = "playlist_1589390262.json";
	private static final String PLAYLIST_ID = "catalogue";

	// Notification
	private static final String CHANNEL_ID = "now_playing";
	/**
	 * A fixed id, so each updateNotification replaces the previous now-playing notification and
	 * cancelNotification removes it.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The message of the last lookup that could not fetch its track or got too little back.
	 */
	String lookupErrorMessage;

	// The track dialog 2, the notification and loadItem use
	String trackLocation;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackComment;
	String trackName;
	/**
	 * Set once the track fields are filled; loadItem plays the track only then.
	 */
	boolean trackInfoReady;

	private AudioItemAdapter adapter;

	/**
	 * Shows the playlist once the manager has loaded or expanded it. With no saved playlist, it
	 * expands the catalogue into a new one.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (EVENT_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandCatalogue();
			} else {
				// LOADED and EXPANDED both redraw from the manager's current playlist; a null
				// playlist gives an empty list.
				adapter.setPlaylist(Audioplayer_1589390262_85176c3387_PlaylistManager.getCurrentPlaylist());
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

		IntentFilter filter = new IntentFilter();
		filter.addAction(EVENT_PLAYLIST_LOADED);
		filter.addAction(EVENT_PLAYLIST_NOT_LOADED);
		filter.addAction(EVENT_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request below, so a quick reply is not missed; onDestroy
		// unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		Playlist playlist = Audioplayer_1589390262_85176c3387_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			adapter.setPlaylist(playlist);
		} else {
			startService(Audioplayer_1589390262_85176c3387_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// A placeholder message makes the dialog build its message view, so the text set later
			// in onPrepareDialog shows.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_title)
					.setMessage("")
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3) {
			// Dialog 3 has no buttons; the callback classes close it with removeDialog(3).
			return new AlertDialog.Builder(this).setMessage(R.string.looking_up_track).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			((AlertDialog) dialog).setMessage(getString(R.string.track_info, trackName, trackTitle,
					trackArtist, trackAlbum, trackLocation));
		}
	}

	/**
	 * Called on the lookup's thread. Shows the outcome on the UI thread: the toast when there is
	 * no track, the track without info when it has no tag, else the track with its info.
	 */
	void handleTrackResult(final AudioItem item, final TrackResult result) {
		if (result == null) {
			runOnUiThread(new Audioplayer_1589390262_85176c3387_LookupFailedToast(this));
		} else if (result.info == null) {
			runOnUiThread(new Audioplayer_1589390262_85176c3387_NoTrackInfoFallback(this, item));
		} else {
			// The callback is built and run inside the UI-thread block, so its field writes happen
			// there.
			runOnUiThread(() -> new Audioplayer_1589390262_85176c3387_TrackInfoCallback(this, item).onTrackInfo(result.info));
		}
	}

	/**
	 * Posts the now-playing notification with the track's title and artist.
	 */
	void updateNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android 8. Creating an existing channel again keeps its
		// importance, so this can run on every update.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.now_playing_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Reads trackTitle and trackArtist as they are at call time.
		manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(trackTitle)
				.setContentText(trackArtist)
				.build());
	}

	void cancelNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	/**
	 * Has AudioService play the track at trackLocation, once the track fields are ready.
	 */
	void loadItem() {
		// When the fields aren't ready, nothing is started and nothing reports it.
		if (trackInfoReady) {
			// AudioService releases any player it holds before playing this location.
			startService(new Intent(this, AudioService.class)
					.setAction(AudioService.ACTION_PLAY)
					.putExtra(AudioService.EXTRA_LOCATION, trackLocation));
		}
	}

	private void lookUpTrack(AudioItem item) {
		// Shown on the UI thread before the lookup thread starts, so the callbacks'
		// removeDialog(3) runs after it.
		showDialog(3);
		new TrackLookup(item.path, new Audioplayer_1589390262_85176c3387_TrackLookupCallback(this, item)).start();
	}

	/**
	 * Makes a new playlist the manager's and has the manager add the catalogue's tracks to it and
	 * save it, so the next start loads it.
	 */
	private void expandCatalogue() {
		Playlist playlist = new Playlist();
		playlist.id = PLAYLIST_ID;
		playlist.title = getString(R.string.catalogue);
		// Installed before the expand request, so a redraw in the meantime finds this playlist
		// rather than none.
		Audioplayer_1589390262_85176c3387_PlaylistManager.setCurrentPlaylist(playlist);
		// Each extra key is EXTRA_BASE plus a fixed suffix, and the action comes from ACTION_BASE,
		// so both follow the manager's prefixes.
		startService(new Intent(ACTION_EXPAND, null, this, Audioplayer_1589390262_85176c3387_PlaylistManager.class)
				.putExtra(EXTRA_BASE + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA_BASE + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA_BASE + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA_BASE + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA_BASE + "FILENAME", PLAYLIST_FILE)
				.putExtra(EXTRA_BASE + "SAVE_AFTER_EXPANDING", true));
	}
}
