/*
 * IntentService that downloads one URI to one file per intent, on its single worker thread, in
 * arrival order. Each step is sent as a local broadcast: DOWNLOADING, repeated PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME so listeners can match it to their request. Cancels pass from the main
 * thread to the worker through cancelledUris. onStartCommand records them at once, queued requests
 * and the download loop check them, and the queued CANCEL intent itself clears them.
 */
package com.oblarix.nussadanrara;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/*
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step
 * as a local broadcast tagged with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    /*
     * URIs whose running and queued downloads are cancelled. onStartCommand
     * adds to it on the main thread; the worker thread reads it.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name labels the service's worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /*
         * A cancel is noted here rather than in onHandleIntent, which would
         * only see it after the running download. The intent is still queued.
         */
        if (intent != null && "com.oblarix.nussadanrara.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.oblarix.nussadanrara.extra.FROM_URI");
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String fromUri = intent.getStringExtra("com.oblarix.nussadanrara.extra.FROM_URI");

        /*
         * Every download queued before the cancel has been handled by now, so
         * the cancel ends here and later downloads of the URI run.
         */
        if ("com.oblarix.nussadanrara.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Example: DOWNLOAD A, DOWNLOAD A, CANCEL A, DOWNLOAD A are queued. The first two are
            // stopped or skipped, this removal runs, and the fourth downloads normally.
            cancelledUris.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra("com.oblarix.nussadanrara.extra.TO_PATH");
        File file = new File(toPath != null ? toPath : "");

        // A request queued before a cancel is dropped without connecting, and any file already at
        // its path is deleted.
        if (cancelledUris.contains(fromUri)) {
            file.delete();
            localBroadcastManager.sendBroadcast(createBroadcast("com.oblarix.nussadanrara.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }

        // DOWNLOADING is sent only for a request that is not cancelled, before the connection
        // opens.
        localBroadcastManager.sendBroadcast(createBroadcast("com.oblarix.nussadanrara.FileDownloader.broadcast.DOWNLOADING", intent));

        HttpURLConnection connection = null;
        try {
            // A missing or malformed URI fails here and ends in the catch as an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.oblarix.nussadanrara.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an error. For example, a 404 with message Not
            // Found gives "404 Not Found".
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException(responseCode + " " + connection.getResponseMessage());
            }

            /*
             * A refused content type is an error (parameters after ';' don't count).
             */
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.oblarix.nussadanrara.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "text/html; charset=utf-8" becomes "text/html", which matches an
                // unacceptable entry "TEXT/HTML" because the comparison ignores case.
                String mimeType = contentType.split(";", 2)[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType);
                    }
                }
            }

            // getContentLength gives -1 when the server sends no length, and that value goes out
            // unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long downloadedBytes = 0;
            // Starting at 0 makes the first chunk always broadcast progress.
            long lastProgressTime = 0;
            boolean cancelled = false;

            // try-with-resources closes both streams before the cancel and success handling below,
            // so the file is either complete or can be deleted.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, so a chunk read after the cancel is never
                    // written.
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    downloadedBytes += count;

                    /*
                     * Progress at most twice a second, and once at the end.
                     */
                    long now = System.currentTimeMillis();
                    // Example: with chunks at 0, 200 and 600 ms after the first broadcast,
                    // progress is sent at 0 and 600 only.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        broadcastProgress(intent, downloadedBytes, totalBytes);
                    }
                }
            }

            if (cancelled) {
                file.delete();
                localBroadcastManager.sendBroadcast(createBroadcast("com.oblarix.nussadanrara.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }

            // This final progress reports the full byte count even when the last chunk fell inside
            // the 500 ms window, so it may repeat the last value sent.
            broadcastProgress(intent, downloadedBytes, totalBytes);

            Intent downloaded = createBroadcast("com.oblarix.nussadanrara.FileDownloader.broadcast.DOWNLOADED", intent);
            // AUTOPLAY defaults to false and, like AUTOPLAY_INTENT, is added only to DOWNLOADED.
            downloaded.putExtra("com.oblarix.nussadanrara.extra.AUTOPLAY", intent.getBooleanExtra("com.oblarix.nussadanrara.extra.AUTOPLAY", false));
            if (intent.hasExtra("com.oblarix.nussadanrara.extra.AUTOPLAY_INTENT")) {
                // Copied only when the request has it, so receivers can tell an absent
                // PendingIntent from a present one.
                downloaded.putExtra("com.oblarix.nussadanrara.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.oblarix.nussadanrara.extra.AUTOPLAY_INTENT"));
            }
            localBroadcastManager.sendBroadcast(downloaded);

        } catch (IOException | RuntimeException e) {

            /*
             * No file is left behind on error.
             */
            file.delete();
            // The message falls back to toString when getMessage is null, so ERROR_MESSAGE is
            // never null.
            Intent error = createBroadcast("com.oblarix.nussadanrara.FileDownloader.broadcast.ERROR", intent);
            error.putExtra("com.oblarix.nussadanrara.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            localBroadcastManager.sendBroadcast(error);

        } finally {
            if (connection != null) {
                // Runs on every path, including the cancel return inside the try.
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long downloadedBytes, long totalBytes) {
        // Byte counts are sent as long extras.
        Intent progress = createBroadcast("com.oblarix.nussadanrara.FileDownloader.broadcast.PROGRESS", request);
        progress.putExtra("com.oblarix.nussadanrara.extra.PROGRESS_BYTES", downloadedBytes);
        progress.putExtra("com.oblarix.nussadanrara.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(progress);
    }

    /*
     * A broadcast carrying the request's FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME.
     */
    private Intent createBroadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The values are read as strings from the request and are null where the request lacked
        // them.
        broadcast.putExtra("com.oblarix.nussadanrara.extra.FROM_URI", request.getStringExtra("com.oblarix.nussadanrara.extra.FROM_URI"));
        broadcast.putExtra("com.oblarix.nussadanrara.extra.TO_PATH", request.getStringExtra("com.oblarix.nussadanrara.extra.TO_PATH"));
        broadcast.putExtra("com.oblarix.nussadanrara.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.oblarix.nussadanrara.extra.AUDIO_CACHE_FILENAME"));
        return broadcast;
    }
}
