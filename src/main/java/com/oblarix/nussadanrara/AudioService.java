/*
 * Plays one track at a time with a MediaPlayer. A PLAY start command releases any current player,
 * points a new one at the LOCATION extra, and starts it once asynchronous preparation ends. The
 * static playlist is written only by the two static callbacks and is read nowhere in this class.
 * It is volatile so a write on one thread is seen by reads on others.
 */
package com.oblarix.nussadanrara;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service. It plays the track it is started with, and keeps the playlist the
 * playlist managers last told it about.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.oblarix.nussadanrara.AudioService.action.PLAY";
	static final String EXTRA_LOCATION = "com.oblarix.nussadanrara.extra.LOCATION";
	
	/**
	 * The playlist last loaded or expanded by a playlist manager.
	 */
	static volatile Playlist playlist;
	
	private MediaPlayer player;
	
	static void onPlaylistLoaded(Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}
	
	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			// A new track replaces the one playing.
			releasePlayer();
			player = new MediaPlayer();
			try {
				player.setDataSource(intent.getStringExtra(EXTRA_LOCATION));
				// prepareAsync returns at once; playback begins only from the prepared callback.
				player.setOnPreparedListener(MediaPlayer::start);
				player.prepareAsync();
			}
			catch (IOException | RuntimeException exc) {
				// A bad location or a state error releases the half-built player, so none is kept.
				exc.printStackTrace();
				releasePlayer();
			}
		}
		// If the process is killed, the service is not restarted to replay the command.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}
	
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
