/*
 * Handles only SET_DOWNLOADED. It marks one key as downloaded at a given path in the cache index
 * named by AUDIO_CACHE_FILENAME, then writes that index back to its file. It prefers the map
 * AudioCacheService already holds under that name, so the in-memory index and its file stay in
 * step. Otherwise it parses the file into a temporary map, which is written back but never
 * registered. A SAVED broadcast passes on the path, the autoplay flag and the autoplay
 * PendingIntent; an ERROR broadcast carries only the key.
 */
package com.oblarix.nussadanrara;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/*
 * Records a finished download in another AudioCache file than the current
 * one. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /*
         * Each startForegroundService call must be answered with startForeground.
         */
        startForeground(R.id.audio_download_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents with no action or another action are ignored and get no broadcast.
        if (intent == null || !"com.oblarix.nussadanrara.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.oblarix.nussadanrara.extra.KEY");
        String path = intent.getStringExtra("com.oblarix.nussadanrara.extra.PATH");

        Intent broadcast;
        try {

            /*
             * The indexed map of the file if there is one, else the file itself.
             */
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // Like the loader's map, the temporary map has no removal listener, but it is not
                // registered with AudioCacheService.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                map.readJson(AudioCacheLoader.readFile(this, fileName));
            }

            // Path and flag are set before setStatus, so a status listener on an indexed map
            // already sees them when it is told of DOWNLOADED. Each call goes through item(), so
            // an unknown key is added here.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // In the fallback branch a missing file surfaces from readFile as an IOException and
            // becomes ERROR.
            AudioCacheSaver.writeFile(this, fileName, map.toJson());

            broadcast = new Intent("com.oblarix.nussadanrara.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.oblarix.nussadanrara.extra.PATH", path);
            broadcast.putExtra("com.oblarix.nussadanrara.extra.AUTOPLAY", intent.getBooleanExtra("com.oblarix.nussadanrara.extra.AUTOPLAY", false));
            // The PendingIntent is copied only when present, so the receiver can still tell when
            // it is missing.
            if (intent.hasExtra("com.oblarix.nussadanrara.extra.AUTOPLAY_INTENT")) {
                broadcast.putExtra("com.oblarix.nussadanrara.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.oblarix.nussadanrara.extra.AUTOPLAY_INTENT"));
            }

        } catch (IOException | JSONException | RuntimeException e) {
            broadcast = new Intent("com.oblarix.nussadanrara.AudioCacheUpdater.broadcast.ERROR");
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes carry the key, which is read before the try.
        broadcast.putExtra("com.oblarix.nussadanrara.extra.KEY", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
