/*
 * Robolectric tests of the audio cache service end to end, against a local HTTP server. They cover
 * downloads, failed and refused downloads, cancelling, switching and merging the JSON files the
 * cache is saved in, and eviction past capacity. setUp starts the server, redirects java.io.tmpdir
 * into a per-test folder and registers one receiver for the service's local broadcasts. It then
 * starts the service through AppHost and binds to it to get a CacheManager. Each test calls
 * CacheManager, runs the started services with AppHost.runServices, and checks the recorded
 * broadcasts, the returned paths and the files on disk.
 */
package com.oblarix.nussadanrara;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.oblarix.nussadanrara.";
    /**
     * Static but refilled with 7 in every setUp. Its 20000-byte length is the value the progress
     * notification is checked against.
     */
    private static final byte[] SONG = new byte[20000];

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String tmpdir;
    private HttpServer server;
    /**
     * Released once the first chunk of slow.mp3 has been flushed, so the cancel test knows the
     * download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private Application app;
    private CacheManager cache;
    // AudioCache broadcasts as "ACTION" or "STATUS_CHANGE STATUS", with their intents.
    private final List<String> events = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    /**
     * Snapshot taken when FileDownloader broadcasts, since a finished download removes the
     * notification afterwards.
     */
    private Notification progressNotification;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // FileDownloader broadcasts are not recorded as events; they only trigger the
            // notification snapshot.
            if (action.startsWith(PREFIX + "FileDownloader.")) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progressNotification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                return;
            }
            String status = intent.getStringExtra(PREFIX + "extra.STATUS");
            // Strips the broadcast prefix. STATUS_CHANGE with STATUS QUEUED is recorded as
            // "STATUS_CHANGE QUEUED", and DOWNLOADED without STATUS as "DOWNLOADED".
            action = action.substring((PREFIX + "AudioCache.broadcast.").length());
            events.add(status != null ? action + " " + status : action);
            // events and intents grow together, so an index into one finds the matching entry in
            // the other.
            intents.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // The map's directory is under java.io.tmpdir, the app's cache directory on Android.
        tmpdir = System.getProperty("java.io.tmpdir");
        // Each test's cache files then land in its own TemporaryFolder, which is deleted after the
        // test; tearDown restores the old value.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        Arrays.fill(SONG, (byte) 7);

        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, 200, "audio/mpeg", SONG));
        // A 200 answer with an HTML type, used for the refused-download case.
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html; charset=utf-8", new byte[10]));
        server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "text/plain", new byte[1]));
        server.createContext("/slow.mp3", exchange -> {
            // 1 MB in 8 KB steps every 20 ms, until the client hangs up.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length 1 << 20 equals 128 chunks of 8192 bytes, which take at least
            // 2.56 s to send. A hang-up by the client surfaces as IOException and quietly ends the
            // handler.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 128; i++) {
                    out.write(new byte[8192]);
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Registered before the service's receivers, so it sees the progress notification
        // before a finished download removes it.
        IntentFilter downloaded = new IntentFilter(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(receiver, downloaded);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(receiver, filter);

        // A client starts the service and binds to it.
        app.startService(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class));
        // Runs onStartCommand for START. onBind is then called on that same kept instance, and its
        // binder's object serves as the CacheManager.
        AppHost.runServices();
        LocalBinder<?> binder = (LocalBinder<?>) AppHost.service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class));
        cache = (CacheManager) binder.getService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test's application, and with it the receivers.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Delay 0 closes the server without waiting for open exchanges to finish.
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent last(String action) {
        // Matches plain actions only, so last("DOWNLOADED") skips "STATUS_CHANGE DOWNLOADED". With
        // no match, lastIndexOf gives -1 and get throws, which fails the test.
        return intents.get(events.lastIndexOf(action));
    }

    // Runs the main looper until the condition holds (FileDeleteTask works on a background thread).
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about 5 s, and then fails on the assert.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadCachesTheFileThenDeletesIt() throws Exception {
        String key = url("/song.mp3");

        // requestDownload only queues the work; the events appear after runServices.
        assertTrue(cache.requestDownload(key));
        AppHost.runServices();

        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events);
        String path = cache.getItemPath(key);
        assertEquals(path, last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isDownloaded(key));
        assertEquals(key, cache.getItemKey(new File(path).getName()));
        // The last progress update reports 20000 of 20000 bytes, with the cached file's name as
        // its text.
        assertEquals(SONG.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A second request finds the file in the cache.
        assertTrue(cache.requestDownload(key));
        AppHost.runServices();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        // It starts no download, so the service leaves the foreground.
        assertTrue(shadowOf(AppHost.service(AudioCacheService.class)).isForegroundStopped());

        assertTrue(cache.deleteItem(key));
        // Deletion runs on a background thread, so the test polls for DELETED instead of running
        // services.
        await(() -> events.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(key));
        // The entry stays in the map after its file is deleted, back at READY.
        assertEquals(CacheItem.Status.READY, cache.getItem(key).status);
    }

    @Test
    public void failedAndRefusedDownloadsAreErrorsAndLeaveNoFile() {
        // Each case pairs a path with text that the ERROR broadcast's FILE extra must contain: the
        // 404 status, or the refused content type.
        String[][] cases = {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}};
        for (String[] failure : cases) {
            String key = url(failure[0]);

            cache.requestDownload(key);
            AppHost.runServices();

            assertEquals(CacheItem.Status.ERROR, cache.getItem(key).status);
            // events is shared by both cases, so last picks the ERROR of the case just run.
            assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.FILE").contains(failure[1]));
            // getItemPath still gives a path for a failed key, but no file is left at it.
            assertFalse(new File(cache.getItemPath(key)).exists());
            assertFalse(cache.isDownloaded(key));
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String key = url("/slow.mp3");
        cache.requestDownload(key);

        // The download runs on the downloader's worker thread while the client cancels it.
        Intent download = shadowOf(app).getNextStartedService();
        AppHost.service(FileDownloader.class).onStartCommand(download, 0, 1);
        // Waits up to 5 s for the first chunk, so that the cancel hits a download in progress.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        cache.cancelDownload(key);
        // Delivers the cancel and whatever the cancelled download broadcast.
        AppHost.runServices();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(key).status);
        assertFalse(events.contains("DOWNLOADED"));
        assertFalse(new File(cache.getItemPath(key)).exists());
    }

    @Test
    public void switchingFilesSavesTheOldOneAndLoadsTheNewOne() {
        // An entry from before any file is named goes into the first file.
        cache.setItemFlag("k0", true);
        cache.setCurrentFile("a.json");
        cache.setItemFlag("k1", true);
        // Switching away from a.json saves it with k0 and k1.
        cache.setCurrentFile("b.json");
        AppHost.runServices();
        assertEquals("a.json", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        cache.setItemFlag("k2", true);
        // As after a restart: a.json is only on disk.
        AudioCacheService.putCacheMap("a.json", null);
        // b.json, now holding k2, is saved, and a.json must be read back from disk, where k2 never
        // was.
        cache.setCurrentFile("a.json");
        AppHost.runServices();

        assertEquals("b.json", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals("a.json", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(cache.isDownloaded("k0"));
        assertTrue(cache.isDownloaded("k1"));
        assertFalse(cache.hasItem("k2"));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFileOnce() throws Exception {
        cache.setCurrentFile("m1.json");
        cache.setItemFlag("k1", true);
        cache.setCurrentFile("m2.json");
        cache.setItemFlag("k2", true);
        AppHost.runServices();

        // Loads m1.json and joins its k1 into the current m2.json entries. m1.json is then deleted
        // on a background thread, hence the wait below.
        cache.mergeAndDelete("m1.json");
        AppHost.runServices();

        assertEquals("m1.json", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(cache.isDownloaded("k1"));
        assertTrue(cache.isDownloaded("k2"));
        await(() -> !app.getFileStreamPath("m1.json").exists());

        cache.mergeAndDelete("m1.json");
        // peekNextStartedService looks without taking, so this checks that the repeated merge
        // queued no service start at all.
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadTaggedWithAnotherFileIsRecordedInIt() throws Exception {
        String key = url("/song.mp3");
        cache.setCurrentFile("u1.json");
        cache.requestDownload(key);
        // The download finishes after the switch away from u1.json.
        cache.setCurrentFile("u2.json");
        AppHost.runServices();

        String path = last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        // The current map, for u2.json, lacks the key, while u1.json on disk, read into a fresh
        // map, has it with the downloaded path.
        assertFalse(cache.hasItem(key));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readJson(AudioCacheLoader.readFile(app, "u1.json"));
        assertTrue(saved.isCached(key));
        assertEquals(path, saved.getPath(key));
    }

    @Test
    public void pastCapacityTheOldestFileIsDeleted() {
        String key = url("/song.mp3");
        cache.requestDownload(key);
        AppHost.runServices();
        String path = cache.getItemPath(key);

        // With capacity N, the song plus N new keys make N + 1 entries. The least recently used
        // one, the song, is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            cache.setItemStatus("k" + i, CacheItem.Status.READY);
        }
        AppHost.runServices();

        assertFalse(new File(path).exists());
        assertFalse(cache.hasItem(key));
        // DELETED names the evicted key in FROM_URI and its file in TO_PATH.
        assertEquals(key, last("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }
}
