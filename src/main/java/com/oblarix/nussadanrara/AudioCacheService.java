/*
 * Keeps the record of cached audio downloads for one current AudioCache file and drives other
 * services through intents: FileDownloader downloads, AudioCacheSaver saves, AudioCacheLoader
 * loads and AudioCacheUpdater updates other files. Their results come back as local broadcasts to
 * four inner receivers, which update the active AudioCacheMap and send this service's own
 * AudioCache broadcasts. A started download raises activeDownloads and holds the service in the
 * foreground. Each finished, cancelled or failed download lowers the count, and the last one saves
 * unsaved changes. Status changes stamp lastUpdateTime and confirmed saves stamp lastSaveTime, and
 * comparing the two tells whether a save is due.
 */
package com.oblarix.nussadanrara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a LocalBinder around this instance and call the public methods directly, while
 * started clients send the AudioCache actions that onStartCommand handles. Apart from the static
 * cacheMaps index, all state belongs to the instance, and the four receivers share it through the
 * outer fields. LocalBroadcastManager delivers to receivers on the main thread, so the callbacks
 * run one after another, in sequence with the lifecycle methods.
 */
public class AudioCacheService extends Service implements CacheManager {


    /*
     * Default cache capacity.
     */
    static int getDefaultCapacity() {
        // Capacity given to every AudioCacheMap this service creates: in the cache field
        // initializer, in onCreate and in switchCache.
        return 1024;
    }

    /*
     * Map of AudioCacheMap instances indexed by AudioCache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /*
     * Times of the last change to and the last save of the current cache.
     */
    private long lastUpdateTime, lastSaveTime;

    /*
     * Name of the current AudioCache file.
     */
    private String currentFileName = "";

    /*
     * Name of the cache file we're currently loading.
     */
    private String loadingFileName;

    /*
     * Name of the cache file we're currently saving.
     */
    private String pendingSaveFile;

    /*
     * Name of a queued cache file name to load when we've finished saving.
     */
    private String queuedFileName = "";

    /*
     * Count of pending (currently active) downloads.
     */
    private int activeDownloads;

    /*
     * Set of keys to all pending downloads.
     */
    private Set<String> pendingDownloads;

    /*
     * Status change broadcaster (via the local broadcast manager).
     */
    private StatusListener statusBroadcaster = (key, status) -> {

        // Any reported status change counts as a change. This stamp makes hasPendingChanges() true
        // until a SAVED result from the saver moves lastSaveTime past it, so the next
        // saveCurrentIfChanged() writes the file.
        lastUpdateTime = System.currentTimeMillis();

        // Relays the change to local receivers. The status goes as its enum constant name, for
        // example DOWNLOADED, and the item key goes in the FILE extra.
        Intent intent = new Intent();
        intent.setAction("com.oblarix.nussadanrara.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblarix.nussadanrara.extra.STATUS", status.name());
        intent.putExtra("com.oblarix.nussadanrara.extra.FILE", key);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

        // The direct listener runs right away, while LocalBroadcastManager.sendBroadcast only
        // queues the intent, so it usually hears the change before any local receiver does.
        if (AudioCacheService.this.statusListener != null) {
            AudioCacheService.this.statusListener.onStatusChanged(key, status);
        }
    };

    /*
     * Status change listener.
     */
    private StatusListener statusListener;

    /*
     * Removal listener - checks if file was successfully deleted and broadcasts
     * deletion status.
     */
    private AudioCacheMap.RemovalListener removalListener = (key, path, removed) -> {
        // removed says whether AudioCacheMap managed to delete the item's file. Success goes out
        // as DELETED with key and path, failure as an ERROR whose localized message names the
        // path.
        if (removed) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /*
     * AudioCacheMap for the current file.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), removalListener);

    /*
     * Download progress notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /*
     * Our application notification manager.
     */
    private NotificationManager notificationManager;

    /*
     * Local broadcast manager for status broadcasts.
     */
    LocalBroadcastManager localBroadcastManager;

    /*
     * Receivers for downloader, saver, loader and updater broadcasts.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Like the other receiver fields, this is created and registered in onCreate only while null,
     * and unregistered and cleared in onDestroy, so each receiver is registered at most once per
     * instance.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * An event changes the active map only when it names the current AudioCache file or its key is
     * already in that map. A DOWNLOADED naming another file is also passed on to
     * AudioCacheUpdater. Each terminal event for a counted download lowers activeDownloads, and
     * the one that reaches zero saves pending changes and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.AUDIO_CACHE_FILENAME");
            // A null or missing file name never matches, so such events apply only to keys the
            // active map already holds. Events naming the current file apply even to keys that are
            // not yet in the map.
            boolean localFile = fileName != null && fileName.equals(currentFileName);

            // DOWNLOADING marks the item and records its key as pending, then re-broadcasts the
            // event under the AudioCache action with the same URI and path. It leaves
            // activeDownloads alone, since download() already counted this download.
            // pendingDownloads is a set, so a key download() already added stays a single entry.
            if ("com.oblarix.nussadanrara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = intent.getStringExtra("com.oblarix.nussadanrara.extra.FROM_URI");
                if (key != null && key.length() > 0 && (localFile || cache.hasItem(key))) {

                    String path = intent.getStringExtra("com.oblarix.nussadanrara.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.oblarix.nussadanrara.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.oblarix.nussadanrara.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.oblarix.nussadanrara.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.oblarix.nussadanrara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.oblarix.nussadanrara.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // Read before removePending below clears the key, because whether to lower the
                // count depends on it.
                boolean pending = isPending(key);

                if (localFile || cache.hasItem(key)) {

                    String path = intent.getStringExtra("com.oblarix.nussadanrara.extra.TO_PATH");
                    cache.setFlag(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                    // Autoplay fires the caller's PendingIntent once the file is reported
                    // downloaded. A cancelled PendingIntent is ignored so that the bookkeeping
                    // below still runs.
                    boolean autoplay = intent.getBooleanExtra("com.oblarix.nussadanrara.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.oblarix.nussadanrara.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // An event for the current file is always counted, and so is a pending key for
                    // another file. Example: a download started under file A whose DOWNLOADED
                    // names A while A is current gives localFile true, so activeDownloads drops
                    // from 1 to 0 and the save runs.
                    boolean active = localFile || pending;

                    removePending(key);

                    broadcastDownloaded(key, path);

                    if (active) {
                        activeDownloads--;
                        // Clamped at zero so that extra terminal events cannot drive the count
                        // negative. Reaching zero saves unsaved changes, and stopForeground(true)
                        // also removes the progress notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A broadcast naming another AudioCache file is forwarded so that file records the
                // download, whether or not the active map also held the key. setDownloadedInFile
                // sends nothing when the name, key or path is null or empty, which covers
                // broadcasts without a file name.
                if (!localFile) {

                    String path = intent.getStringExtra("com.oblarix.nussadanrara.extra.TO_PATH");
                    setDownloadedInFile(fileName, key, path, intent);
                }

                return;
            }

            if ("com.oblarix.nussadanrara.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String key = intent.getStringExtra("com.oblarix.nussadanrara.extra.FROM_URI");
                if (key != null && key.length() > 0 && (localFile || cache.hasItem(key))) {

                    long downloadedBytes = intent.getLongExtra("com.oblarix.nussadanrara.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.oblarix.nussadanrara.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.oblarix.nussadanrara.extra.TO_PATH");
                    if (path != null) {
                        // Only the last path segment appears in the notification, so
                        // "/data/audio/track.mp3" becomes "track.mp3". A backslash is searched
                        // only when the path has no '/', and a path with neither is shown whole.
                        int delimiter = path.lastIndexOf('/');
                        if (delimiter < 0) {
                            delimiter = path.lastIndexOf('\\');
                        }
                        if (delimiter >= 0) {
                            path = path.substring(delimiter + 1);
                        }
                    } else {
                        path = "";
                    }

                    // The byte counts are cast to int for setProgress, which keeps them unchanged
                    // up to Integer.MAX_VALUE. Missing extras default to 0, giving a progress bar
                    // with maximum 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) totalBytes, (int) downloadedBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification's content instead of adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.oblarix.nussadanrara.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.oblarix.nussadanrara.extra.FROM_URI");
                if (key != null && key.length() > 0 && (localFile || cache.hasItem(key))) {

                    // The status is set for any matching item, but the count drops only for a
                    // current-file event or a pending key, the same rule the DOWNLOADED branch
                    // uses.
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    boolean pending = localFile || isPending(key);
                    if (pending) {
                        removePending(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.oblarix.nussadanrara.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.oblarix.nussadanrara.extra.FROM_URI");
                if (key != null && key.length() > 0 && (localFile || cache.hasItem(key))) {

                    cache.setStatus(key, CacheItem.Status.ERROR);

                    // A non-empty downloader message is relayed in the FILE extra of an AudioCache
                    // ERROR. Without one, broadcastError() sends the generic ERROR with an empty
                    // FILE.
                    String message = intent.getStringExtra("com.oblarix.nussadanrara.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {

                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.oblarix.nussadanrara.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.oblarix.nussadanrara.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);

                    } else {
                        broadcastError();
                    }

                    boolean pending = localFile || isPending(key);
                    if (pending) {
                        removePending(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts on AudioCacheSaver results only when they name pendingSaveFile, so results of any
     * earlier save that was replaced are ignored. SAVED stamps lastSaveTime and announces the
     * save. Every matched outcome clears pendingSaveFile, letting saveCache() start the next save,
     * and then starts any load waiting in queuedFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.oblarix.nussadanrara.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {

                    // Taken when the broadcast arrives. hasPendingChanges() compares later
                    // status-change stamps against this time.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.oblarix.nussadanrara.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.oblarix.nussadanrara.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared before the queued load starts. While it still names a file,
                    // saveCache() refuses a new save of that same file.
                    pendingSaveFile = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoader() clears queuedFileName itself when the names match. The
                        // assignment after it also clears the queue when startLoader returned
                        // early because that file was already loading.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.oblarix.nussadanrara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {

                    broadcastCancelled(fileName);
                    pendingSaveFile = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.oblarix.nussadanrara.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {

                    broadcastError();
                    pendingSaveFile = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. In
     * merge mode, which mergeAndDelete() requests, the loaded file's map absorbs the active map
     * and becomes active, and the file is then deleted and flagged in preferences. In normal mode
     * only a LOADED for the current file is applied, through switchCache. CANCELLED,
     * FILE_NOT_FOUND and ERROR count only when they name loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.oblarix.nussadanrara.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.oblarix.nussadanrara.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {

                        boolean merged = false;

                        // The current file is never merged into itself. mergeAndDelete() refuses
                        // it before loading, and this check covers a switch to that file made
                        // while the load ran.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            /*
                             * Search for AudioCacheMap matching this file name.
                             */
                            AudioCacheMap refill = getCacheMap(fileName);

                            if (refill != null) {

                                if (refill != null) {

                                    // The loaded map takes over the service's listeners, so its
                                    // later removals and status changes are broadcast like those
                                    // of the map it replaces.
                                    refill.removalListener = removalListener;
                                    refill.statusListener = statusBroadcaster;

                                    // The entries of the outgoing active map are merged into the
                                    // loaded map, which then becomes the active one in its place.
                                    if (refill != cache && cache != null) {
                                        refill.mergeFrom(cache);
                                    }

                                    cache = refill;

                                    /*
                                     * Store the updated map back into the main cache maps index.
                                     */
                                    putCacheMap(currentFileName, cache);
                                }

                                /*
                                 * Delete the file.
                                 */

                                File file = getFileStreamPath(fileName);
                                // FileDeleteCallback ignores the delete result. Whether or not the
                                // delete succeeds, the flag set next keeps mergeAndDelete() from
                                // loading this file again.
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteCallback(AudioCacheService.this, path)).execute(path);
                                }

                                /*
                                 * Flag the file in shared preferences so it isn't merged again.
                                 */
                                markNotFound(AudioCacheService.this, fileName);

                                /*
                                 * Remove this file's map from the main cache maps index.
                                 */
                                if (cacheMaps != null) {
                                    // After this, getCacheMap() returns null for the merged file's
                                    // name.
                                    cacheMaps.remove(fileName);
                                }

                                merged = true;
                            }
                        }

                        // Stamping lastUpdateTime marks the merged entries as unsaved, so the next
                        // saveCurrentIfChanged() writes them. When nothing was merged, no LOADED
                        // is sent.
                        if (merged) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }

                    // Outside merge mode a LOADED is applied only when it names the current file.
                    // A LOADED for a file the service has since switched away from is ignored.
                    if (fileName.equals(currentFileName)) {

                        // With merge set: if the loader indexed a map under this name, the active
                        // map's entries are merged into it and it becomes active. If nothing is
                        // indexed, the active map stays and is indexed, and startLoader() returns
                        // at once because loadingFileName still names this file.
                        switchCache(fileName, true);

                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastUpdateTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        // Cleared only after switchCache(), so the startLoader() call inside it
                        // still sees this file as already loading.
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.oblarix.nussadanrara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.FILENAME");
                // A cancellation counts only for the load this service last started, and clears
                // that marker so the same file can be loaded again.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.oblarix.nussadanrara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.oblarix.nussadanrara.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing file is flagged in preferences so mergeAndDelete() never
                // asks for it again. No error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("com.oblarix.nussadanrara.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.oblarix.nussadanrara.extra.MERGE_AND_DELETE", false);

                // Merge-mode load errors are dropped without flagging the file, so a later
                // mergeAndDelete() requests it again.
                if (mergeAndDelete) {
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in another AudioCache
     * file. SAVED fires any autoplay PendingIntent and always broadcasts DOWNLOADED. In SAVED,
     * CANCELLED and ERROR alike, activeDownloads is lowered only for a key still in
     * pendingDownloads, with the same save-and-leave-foreground step at zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.oblarix.nussadanrara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.oblarix.nussadanrara.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.oblarix.nussadanrara.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.oblarix.nussadanrara.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.oblarix.nussadanrara.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // A key is still pending here when the downloader's DOWNLOADED named another file
                // and the active map lacked the key. Otherwise FileDownloaderReceiver already
                // released it, and this only broadcasts.
                if (isPending(key)) {

                    removePending(key);

                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                } else {

                    broadcastDownloaded(key, path);
                }

                return;
            }

            if ("com.oblarix.nussadanrara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.oblarix.nussadanrara.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pending = isPending(key);
                    if (pending) {
                        removePending(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.oblarix.nussadanrara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.oblarix.nussadanrara.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pending = isPending(key);
                    if (pending) {
                        removePending(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
     * Start the foreground notification and count the download.
     */
    private void startForegroundNotification(Notification notification) {
        // The count rises once per started download and falls once per terminal event for a
        // pending key. The foreground state ends only when the count is back to zero. Each call
        // reuses the same notification id, replacing the shown notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /*
     * Ask AudioCacheUpdater to mark a download as done in another AudioCache file.
     */
    private void setDownloadedInFile(String fileName, String key, String path, Intent sourceIntent) {
        // The request is sent only when the file name, key and path are all non-null and
        // non-empty.
        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.oblarix.nussadanrara.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                // The downloader's extras, such as the autoplay flag and PendingIntent, are copied
                // first. The file name, KEY and PATH are written after them, so these three
                // override any extras of the same name.
                updaterIntent.putExtras(sourceIntent.getExtras());
            }
            updaterIntent.putExtra("com.oblarix.nussadanrara.extra.AUDIO_CACHE_FILENAME", fileName);
            updaterIntent.putExtra("com.oblarix.nussadanrara.extra.KEY", key);
            updaterIntent.putExtra("com.oblarix.nussadanrara.extra.PATH", path);
            // ContextCompat uses startForegroundService from Android O on and startService before
            // it.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /*
     * Store a AudioCacheMap in the index for easy retrieval using it's AudioCache filename.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache) {

        // Null and empty names are never indexed, so getCacheMap() can never return a map for
        // them.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // The index is static and created lazily, so its maps stay reachable across service
        // instances for the life of the process. ConcurrentHashMap allows access from threads
        // other than the main one.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }

        // A null map removes the entry instead, because ConcurrentHashMap rejects null values.
        if (cache != null) {
            cacheMaps.put(fileName, cache);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /*
     * Retrieve the AudioCacheMap corresponding to an AudioCache filename.
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        // Returns null for empty names, and before the first putCacheMap() call has created the
        // index.
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(fileName);
    }

    /*
     * Flag an AudioCache file in shared preferences so it isn't merged again.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // mergeAndDelete() reads the same "notfound_" key. apply() writes to disk asynchronously.
        SharedPreferences preferences =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String key = "notfound_" + fileName;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /*
     * Start saving an AudioCacheMap unless that file is already being saved.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        // A second request for the file already being saved is dropped, not queued. A request for
        // a different file replaces pendingSaveFile, so AudioCacheSaverReceiver then matches only
        // the newest save's result.
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(pendingSaveFile)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is indexed under that name
        // before the saver starts.
        AudioCacheService.putCacheMap(fileName, cache);
        saverIntent.putExtra("com.oblarix.nussadanrara.extra.FILENAME", fileName);
        // Recorded so the saver's result broadcasts can be matched to this request. It is cleared
        // by any matched result, or by onCreate and onDestroy.
        pendingSaveFile = fileName;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /*
     * Helper method to switch out active AudioCacheMap.
     */
    private void switchCache(String fileName, boolean merge) {

        AudioCacheMap map = getCacheMap(fileName);

        // No indexed map yet: start with an empty one that already broadcasts status, and load the
        // file into it. With merge set, the current map stands in instead, so its entries are
        // merged into the loaded one. startLoader() returns early if this name is already loading.
        if (map == null) {
            if (!merge || cache == null) {
                cache = new AudioCacheMap(getDefaultCapacity(), removalListener);
            }
            cache.statusListener = statusBroadcaster;
            AudioCacheService.putCacheMap(fileName, cache);
            startLoader(fileName);
        } else {
            // An indexed map takes over the service's listeners before it becomes active.
            map.removalListener = removalListener;
            map.statusListener = statusBroadcaster;
            // With merge set, the outgoing active map's entries are merged into the indexed map.
            // Without it, the outgoing map is simply replaced and stays only under whatever name
            // it was indexed with.
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }

        // Set in both branches, after the map swap, so currentFileName always names the file of
        // the map just made active.
        currentFileName = fileName;
    }

    /*
     * Save the active AudioCacheMap under the given file name.
     */
    private void saveCurrentCache(String fileName) {
        saveCache(fileName, cache);
    }

    /*
     * Save currently active AudioCacheMap if it has changed since the last save.
     */
    private void saveCurrentIfChanged() {
        // Saves only when a status change came after the last confirmed save. For example,
        // lastUpdateTime 5000 and lastSaveTime 4000 triggers a save, while equal stamps do not.
        if (hasPendingChanges()) {
            saveCurrentCache(currentFileName);
        }
    }

    /*
     * Broadcast that a requested file is already in the cache.
     */
    private void broadcastAlreadyInCache(String key, String path) {

        Intent broadcast = new Intent();
        // Sent by download() when the key is cached and its file still exists, in place of
        // starting a download.
        broadcast.setAction("com.oblarix.nussadanrara.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.oblarix.nussadanrara.extra.FROM_URI", key);
        broadcast.putExtra("com.oblarix.nussadanrara.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /*
     * Check for unsaved changes to the AudioCacheMap.
     */
    private boolean hasPendingChanges() {
        // Both stamps start at 0, so a fresh instance reports no pending changes until the first
        // status change.
        return lastUpdateTime > lastSaveTime;
    }

    /*
     * Get the download notification builder, creating it on first use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once and reused. PROGRESS updates set the content text and progress on this same
        // builder, and those values carry into later builds, so download() resets the text to
        // empty.
        if (notificationBuilder == null) {

            // "audio_cache" must match the channel id created in onCreate. From Android O on, a
            // notification posted to a channel that does not exist is not shown.
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            /*
                             * Hide the timestamp.
                             */
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Must be set before anything broadcasts: the receivers, statusBroadcaster and every
        // broadcast helper send through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Connectivity receives this context before deleteItem() and download() ask it whether the
        // device is connected.
        Connectivity.setContext(this);

        // Notification channels exist from Android O on. IMPORTANCE_LOW shows download progress
        // without sound, and VISIBILITY_SECRET keeps it off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        /*
         * Make sure we have a usable AudioCacheMap.
         */
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), removalListener);
        }
        // Attaching statusBroadcaster is what makes the active map's status changes stamp
        // lastUpdateTime and reach local receivers.
        cache.statusListener = statusBroadcaster;

        // Registered with LocalBroadcastManager, so only broadcasts sent within this process
        // through that manager reach the receiver.
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter =
                    new IntentFilter("com.oblarix.nussadanrara.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.oblarix.nussadanrara.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.oblarix.nussadanrara.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.oblarix.nussadanrara.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.oblarix.nussadanrara.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter audioCacheSaverFilter = new IntentFilter("com.oblarix.nussadanrara.AudioCacheSaver.broadcast.SAVED");
            audioCacheSaverFilter.addAction("com.oblarix.nussadanrara.AudioCacheSaver.broadcast.CANCELLED");
            audioCacheSaverFilter.addAction("com.oblarix.nussadanrara.AudioCacheSaver.broadcast.ERROR");
            audioCacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, audioCacheSaverFilter);
                // Registration resets the save marker, so a new instance starts with no save
                // pending.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter audioCacheLoaderFilter = new IntentFilter("com.oblarix.nussadanrara.AudioCacheLoader.broadcast.LOADED");
            audioCacheLoaderFilter.addAction("com.oblarix.nussadanrara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            audioCacheLoaderFilter.addAction("com.oblarix.nussadanrara.AudioCacheLoader.broadcast.CANCELLED");
            audioCacheLoaderFilter.addAction("com.oblarix.nussadanrara.AudioCacheLoader.broadcast.ERROR");
            audioCacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, audioCacheLoaderFilter);
                // Registration resets the load marker, so the first startLoader() for any file
                // goes ahead.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter audioCacheUpdaterFilter = new IntentFilter("com.oblarix.nussadanrara.AudioCacheUpdater.broadcast.SAVED");
            audioCacheUpdaterFilter.addAction("com.oblarix.nussadanrara.AudioCacheUpdater.broadcast.CANCELLED");
            audioCacheUpdaterFilter.addAction("com.oblarix.nussadanrara.AudioCacheUpdater.broadcast.ERROR");
            audioCacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, audioCacheUpdaterFilter);
            }
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service on its own
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START only makes sure the service exists, so later binds and calls find it running.
        if (action.equals("com.oblarix.nussadanrara.AudioCache.action.START")) {

            /*
             * Nothing to do here except ensure we've been started.
             */
            return START_NOT_STICKY;
        }

        if ("com.oblarix.nussadanrara.AudioCache.action.SET_ITEM".equals(action)) {

        }

        // Lets callers that are not bound start a download with the same options as download().
        // That method's boolean result is dropped.
        if ("com.oblarix.nussadanrara.AudioCache.action.DOWNLOAD".equals(action)) {

            String key = intent.getStringExtra("com.oblarix.nussadanrara.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.oblarix.nussadanrara.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.oblarix.nussadanrara.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.oblarix.nussadanrara.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, autoplayIntent);

            return START_NOT_STICKY;
        }

        // Goes through deleteItem(), which acts only on a cached item while Connectivity reports a
        // connection.
        if ("com.oblarix.nussadanrara.AudioCache.action.DELETE".equals(action)) {

            String key = intent.getStringExtra("com.oblarix.nussadanrara.extra.FROM_URI");
            deleteItem(key);

            return START_NOT_STICKY;
        }

        // A missing name falls back to the current file. ONLY_IF_CHANGED skips the save when no
        // status change came after the last confirmed save.
        if ("com.oblarix.nussadanrara.AudioCache.action.SAVE_CACHE".equals(action)) {

            String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.oblarix.nussadanrara.extra.ONLY_IF_CHANGED", false);

            if (onlyIfChanged && !hasPendingChanges()) {
                return START_NOT_STICKY;
            }

            // Saves the active map under the given name, which may differ from currentFileName.
            // saveCache() does nothing if the name is still empty.
            saveCurrentCache(fileName);

            return START_NOT_STICKY;
        }

        if ("com.oblarix.nussadanrara.AudioCache.action.LOAD_CACHE".equals(action)) {

            String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // Only starts the loader. The loaded map becomes active only if this name is still
            // current when LOADED arrives.
            startLoader(fileName);

            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this instance, giving the client direct access
        // to the public methods.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the final save, so the result of the save started
        // below is never matched, and the load and save markers are reset.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Last chance to write unsaved changes: a save of the current file starts only if a status
        // change came after the last confirmed save.
        saveCurrentIfChanged();

        // The map can stay reachable through the static cacheMaps index after the service ends.
        // Detaching the listeners keeps it from calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     * Start loading an AudioCache file.
     */
    void startLoader(String fileName) {

        // A second request for the file already loading is ignored. A request for another file
        // replaces loadingFileName, so only the newest load's CANCELLED, FILE_NOT_FOUND and ERROR
        // results are matched.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.oblarix.nussadanrara.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);

        // Starting the queued file's load takes it off the queue.
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Is a download of this key pending?
     */
    boolean isPending(String key) {
        // The set is null whenever nothing is pending, and a null key is never pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Add a key to the set of pending downloads.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // Created on the first add. Adding a key that is already present leaves one entry.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Remove a key from the set of pending downloads.
     */
    private void removePending(String pending) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(pending);
            // Set back to null once empty, which isPending() reads as nothing pending.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Broadcast a general error.
     */
    void broadcastError() {

        // Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage(), so
        // receivers cannot tell which item failed.
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.oblarix.nussadanrara.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.oblarix.nussadanrara.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Note that a file has been deleted from the AudioCache.
     */
    void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.oblarix.nussadanrara.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.oblarix.nussadanrara.extra.FROM_URI", key);
        deletedIntent.putExtra("com.oblarix.nussadanrara.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Note that an error has occurred with a specific file.
     */
    void broadcastErrorMessage(String key, String message) {

        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.oblarix.nussadanrara.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.oblarix.nussadanrara.extra.ERROR_MESSAGE", message);
        errorBroadcast.putExtra("com.oblarix.nussadanrara.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Note that loading or saving an AudioCache file was cancelled.
     */
    void broadcastCancelled(String fileName) {

        // Used for both loader and saver cancellations, which are told apart only by the file
        // name.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.oblarix.nussadanrara.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.oblarix.nussadanrara.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Note that a file has been downloaded.
     */
    void broadcastDownloaded(String key, String path) {

        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.oblarix.nussadanrara.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.oblarix.nussadanrara.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.oblarix.nussadanrara.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Note that an AudioCache file has been loaded.
     */
    void broadcastLoaded(String fileName) {
        // Sent after a normal load of the current file and after a successful merge.
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.oblarix.nussadanrara.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.oblarix.nussadanrara.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Set the current status of an item.
     */
    public void setItemStatus(String key, CacheItem.Status status) {
        // Like the other setters below, this does nothing once onDestroy has cleared cache. Status
        // changes made here reach statusBroadcaster when the map reports them.
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Set the current progress of an item (and thus it's status).
     */
    public void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Set the current progress and status of an item.
     */
    public void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
    }

    /**
     * Set the downloaded flag for an item.
     */
    public void setItemFlag(String key, boolean downloaded) {
        if (cache != null) {
            cache.setFlag(key, downloaded);
        }
    }

    /*
     * Ask AudioCacheLoader to load an AudioCache file and merge it into the
     * current one, unless it was flagged before or is the current file.
     */
    public void mergeAndDelete(String fileName) {

        // fileName must not be null. An empty name is ignored.
        if (fileName.length() <= 0) {
            return;
        }

        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences =
                    getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                String key = "notfound_" + fileName;
                // Reads the flag that markNotFound() writes after a merge or a missing file. Once
                // the flag is set, the file is never requested for merging again.
                notFound = preferences.getBoolean(key, false);
            }
        }

        if (notFound || fileName.equals(currentFileName)) {
            return;
        }

        // Unlike startLoader(), this does not set loadingFileName. AudioCacheLoaderReceiver takes
        // its merge branch only when the loader's broadcast carries MERGE_AND_DELETE set to true.
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

        loaderIntent.putExtra("com.oblarix.nussadanrara.extra.FILENAME", fileName);
        loaderIntent.putExtra("com.oblarix.nussadanrara.extra.MERGE_AND_DELETE", true);

        startService(loaderIntent);
    }

    /*
     * Switch to another AudioCache file, saving the current one first.
     */
    public void setCurrentFile(String fileName) {

        // fileName must not be null. Empty names and the current name change nothing.
        if (fileName.length() <= 0) {
            return;
        }

        if (cache != null) {

            if (fileName.equals(currentFileName)) {
                return;
            }

            // With no current file yet, nothing is saved. The entries held so far are merged into
            // the new file's indexed map, or the active map is kept, indexed under the new name
            // and loaded into.
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(fileName, true);
                return;
            }

            /*
             * Resave current AudioCache map so we can switch to the new filename.
             */
            AudioCacheService.putCacheMap(currentFileName, cache);

            // The outgoing map is indexed under its own name and saved before the switch.
            // switchCache without merge then replaces it, so the two files' entries stay separate.
            saveCurrentCache(currentFileName);
        }

        // Also reached when cache is null after onDestroy. switchCache then creates a fresh map,
        // indexes it and starts loading the file.
        switchCache(fileName, false);
    }

    /*
     * Public methods for querying the current cache.
     */
    public CacheItem getItem(String key) {
        // This and the queries below fall back to empty or false results once cache is null.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public String getItemKey(String fileName) {
        if (cache != null) {
            return cache.getKey(fileName);
        }
        return "";
    }

    /*
     * Request a download of an audio file without overwriting.
     */
    public boolean requestDownload(String key) {
        // Same as download() with no overwrite and no autoplay. true means the download is
        // pending, already on disk, or was just started.
        return download(key, false, false, null);
    }

    /*
     * Cancel a queued or running download.
     */
    public void cancelDownload(String key) {

        if (cache == null || key == null || key.length() <= 0) {
            return;
        }

        CacheItem.Status status = cache.getStatus(key);

        // Only QUEUED or DOWNLOADING items get a cancel request, and the map is left unchanged
        // here. The status and count change when the downloader's CANCELLED broadcast arrives.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

            Intent intent = new Intent("com.oblarix.nussadanrara.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.oblarix.nussadanrara.extra.FROM_URI", key);
            intent.putExtra("com.oblarix.nussadanrara.extra.TIMESTAMP", System.currentTimeMillis());

            /*
             * Pass the current AudioCache filename along with the request.
             */
            intent.putExtra("com.oblarix.nussadanrara.extra.AUDIO_CACHE_FILENAME", currentFileName);

            startService(intent);
        }
    }

    /*
     * Delete a downloaded audio file.
     */
    public boolean deleteItem(String key) {
        // Returns false without doing anything unless cache exists, the key is non-empty and
        // cached, and Connectivity reports a connection.
        if (cache != null && key != null && key.length() > 0 && Connectivity.isConnected() && cache.isCached(key)) {
            String path = cache.getPath(key);
            // A cached item with an empty stored path still returns true, with nothing changed.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // The delete runs asynchronously, and the callback, not this method, clears the
                // flag, resets the status to READY and broadcasts DELETED or an error. true only
                // means the delete was started.
                if (file.exists()) {
                    FileDeleteTask deletor =
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    if (deleted) {
                                        cache.setFlag(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    deletor.execute(path);
                } else {
                    // If the file is already gone from disk, the flag and status are simply reset,
                    // with no DELETED broadcast.
                    cache.setFlag(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Start a download of an audio file.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A pending key returns true before any other check, so a repeated request never starts a
        // second download or counts the same one twice.
        if(isPending(key)) {
            return true;
        }

        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }

        // Without overwrite, a cached item whose file still exists is reported as
        // ALREADY_IN_CACHE. If the file has vanished, the method falls through and downloads it
        // again.
        if (!overwrite && cache.isCached(key)) {
            String path = cache.getPath(key);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        // An offline request returns false before the item's status is touched.
        if (!Connectivity.isConnected()) {
            return false;
        }


        /*
         * Queue the download.
         */
        cache.setStatus(key, CacheItem.Status.QUEUED);

        /*
         * Ensure cache directory exists.
         */
        File file = new File(cache.getDirectory());
        // Creates the cache directory and any missing parents. The result is not checked.
        file.mkdirs();

        /*
         * Set up and start the FileDownloader service.
         */
        String path = cache.createTempPath(key);
        // The temporary path is stored in the map first and read back for the intent, so the map
        // and the downloader agree on the target.
        cache.setPath(key, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.oblarix.nussadanrara.extra.FROM_URI", key);
        intent.putExtra("com.oblarix.nussadanrara.extra.TO_PATH", cache.getPath(key));
        intent.putExtra("com.oblarix.nussadanrara.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.oblarix.nussadanrara.extra.AUTOPLAY", autoplay);
        // The current file name travels with the download and comes back in its broadcasts.
        // FileDownloaderReceiver uses it to tell current-file events from those of a file switched
        // away from.
        intent.putExtra("com.oblarix.nussadanrara.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.oblarix.nussadanrara.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.oblarix.nussadanrara.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // The downloader is always told not to overwrite, whatever the caller passed. Here
        // overwrite only decides whether a cached file ends the method early above.
        intent.putExtra("com.oblarix.nussadanrara.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // Alongside the audio Accept header, text/html responses are listed as unacceptable.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.oblarix.nussadanrara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Only a download that is started is counted and shown in the foreground.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Only a download that actually starts is counted. The early returns above leave
        // activeDownloads and the foreground state unchanged.
        startForegroundNotification(notification);
        startService(intent);

        // Recorded only once the download has been started, so none of the failing early returns
        // ever leaves a pending key behind.
        addPendingDownload(key);

        return true;
    }
}
