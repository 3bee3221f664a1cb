/*
 * Runs on the IntentService worker thread. It reads the saved cache index named by the FILENAME
 * extra and parses it into a new AudioCacheMap sized by AudioCacheService's default capacity. It
 * then registers that map with AudioCacheService under the same name. Whatever the outcome, it
 * sends one local broadcast: LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name
 * and echoes the request's MERGE_AND_DELETE flag, so the receiver can decide what to do next
 * without keeping the request.
 */
package com.oblarix.nussadanrara;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/*
 * Loads an AudioCache file from the app's files into a new AudioCacheMap and
 * indexes it under the file name.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A restarted service can be handed a null intent; then nothing is loaded and nothing is
        // broadcast.
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra("com.oblarix.nussadanrara.extra.FILENAME");

        String action;
        try {
            // With no removal listener, entries trimmed while reading are dropped silently. The
            // map is registered only after readJson returns, so a file that fails to parse never
            // replaces an indexed map.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.readJson(readFile(this, fileName));
            AudioCacheService.putCacheMap(fileName, map);
            action = "com.oblarix.nussadanrara.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.oblarix.nussadanrara.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            action = "com.oblarix.nussadanrara.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.oblarix.nussadanrara.extra.FILENAME", fileName);
        // The flag is passed through unchanged and defaults to false when the request lacks it.
        broadcast.putExtra("com.oblarix.nussadanrara.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.oblarix.nussadanrara.extra.MERGE_AND_DELETE", false));
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /*
     * Read one of the app's private files as UTF-8 text.
     */
    static String readFile(Context context, String fileName) throws IOException {
        // Collects the whole file in 8192-byte chunks until read returns -1, and decodes only at
        // the end. A UTF-8 character split across two chunks is therefore still decoded whole.
        // Try-with-resources closes the stream on failure too.
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
