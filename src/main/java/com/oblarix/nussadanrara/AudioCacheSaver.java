/*
 * Saves an indexed AudioCacheMap. The FILENAME extra picks the map from AudioCacheService, and its
 * toJson text is written to the app-private file of that name. A SAVED or ERROR local broadcast
 * carrying the file name reports the outcome. Because the service is started in the foreground,
 * onStartCommand posts the shared notification before IntentService queues the intent for its
 * worker. writeFile and createNotification are shared with AudioCacheUpdater.
 */
package com.oblarix.nussadanrara;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Writes the AudioCacheMap indexed under FILENAME to that file in the app's
 * files. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        startForeground(R.id.audio_download_notification, createNotification(this));
        // The superclass queues the intent for onHandleIntent on the worker thread and returns its
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        // ERROR is the starting value, so both a name with no indexed map and any failure while
        // serialising or writing report ERROR.
        String action = "com.oblarix.nussadanrara.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                writeFile(this, fileName, map.toJson());
                action = "com.oblarix.nussadanrara.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException | RuntimeException ignored) {
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.oblarix.nussadanrara.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /*
     * Write one of the app's private files as UTF-8 text.
     */
    static void writeFile(Context context, String fileName, String text) throws IOException {
        // MODE_PRIVATE replaces existing content rather than appending. The text is encoded into
        // one array and written in a single call, and the stream is closed on failure too.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /*
     * The small foreground notification of the saver and the updater, on the
     * channel AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // The channel id must name an existing channel on Android 8 and later. setOngoing keeps
        // the notification from being swiped away while the service works.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
