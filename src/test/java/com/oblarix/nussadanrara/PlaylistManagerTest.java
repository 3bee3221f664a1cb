/*
 * Sends load, expand, save and cancel intents to the playlist manager services under Robolectric
 * and checks the broadcasts they send back through LocalBroadcastManager. setUp registers one
 * receiver for the five broadcast names under all four managers' prefixes. run clears what was
 * received, starts the service, calls AppHost.runServices and turns each broadcast into its name
 * plus any STATUS extra. write and writeBad put playlist files in the app's private files, which
 * load and expand requests then read or replace. The cancel tests block the service's worker
 * looper so the request is still queued when the cancel comes in.
 */
package com.oblarix.nussadanrara;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the playlist managers with the intents app components send, and checks their broadcasts.
 * The 1589358196 manager gets a test a job; the other three share its classes and get one test
 * of their load-expand-save path, and 1589361654 one of a cancelled expand.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share one key prefix for all four managers; only actions differ per manager.
     */
    private static final String EXTRA = "com.oblarix.nussadanrara.PlaylistManager.extra.";
    private static final String PREFIX = Audioplayer_1589358196_23faadc52b_PlaylistManager.getActionPrefix();
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; run clears it before each request.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * The files array the expand requests use, read in setUp.
     */
    private String[] catalogue;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if all its categories are in the filter, so the default category
        // is added for broadcasts that carry it; intents with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : new String[] { PREFIX,
                Audioplayer_1589361654_7dee56fc10_PlaylistManager.getActionPrefix(),
                Audioplayer_1589390262_85176c3387_PlaylistManager.getActionPrefix(),
                Audioplayer_1589390783_16fba859fb_PlaylistManager.getActionPrefix() }) {
            // Four prefixes times five names gives twenty actions on one filter.
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        catalogue = context.getResources().getStringArray(R.array.playlist_files);
        // The managers keep their playlist in a static field, which outlives a test.
        Audioplayer_1589358196_23faadc52b_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * A file stamped now loads and reports its id p1; it becomes the manager's playlist, and the
     * very same object is handed to AudioService.
     */
    @Test
    public void loadsSavedPlaylist() throws IOException {
        write("p.json", System.currentTimeMillis());
        assertEquals(List.of("PLAYLIST_LOADED"), run(load("p.json")));
        assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1589358196_23faadc52b_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mine", playlist.title);
        assertArrayEquals(new String[] { "a.mp3" }, playlist.files);
        assertSame(playlist, AudioService.playlist);
        // The loading flag is cleared once the request is done.
        assertFalse(Audioplayer_1589358196_23faadc52b_PlaylistManager.isLoading(context));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws IOException {
        // none.json is never written, so the load reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load("none.json")));
        write("old.json", System.currentTimeMillis() - 2 * DAY);
        // The stored timestamp is two days old, 2 × 86400000 ms, which exceeds the one-day limit,
        // so the file is STALE even though it was just written.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
        // createLoadIntent's max age of 0 takes a file of any age.
        assertEquals(List.of("PLAYLIST_LOADED"), run(load("old.json")));
    }

    /**
     * Starts from a playlist with only an id and a title, expands it with the catalogue, saves it
     * to q.json, then loads q.json back.
     */
    @Test
    public void expandsCurrentPlaylistAndSavesIt() {
        // A new playlist has no track arrays yet.
        Playlist playlist = new Playlist();
        playlist.id = "p2";
        playlist.title = "New";
        Audioplayer_1589358196_23faadc52b_PlaylistManager.setCurrentPlaylist(playlist);
        ComponentName manager = new ComponentName(context, Audioplayer_1589358196_23faadc52b_PlaylistManager.class);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(manager, PREFIX, "q.json")));
        assertEquals(List.of("PLAYLIST_LOADED"), run(load("q.json")));
        Playlist loaded = Audioplayer_1589358196_23faadc52b_PlaylistManager.getCurrentPlaylist();
        assertEquals("New", loaded.title);
        assertArrayEquals(catalogue, loaded.files);
        assertArrayEquals(context.getResources().getStringArray(R.array.playlist_track_types), loaded.trackTypes);
        // This manager keeps the tracks the playlist had and adds the new ones after them.
        run(expand(manager, PREFIX, ""));
        Playlist expanded = Audioplayer_1589358196_23faadc52b_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist held the catalogue, and the catalogue's first entry lands at index
        // 3, so the catalogue has 3 entries and 3 + 3 = 6.
        assertEquals(6, expanded.files.length);
        assertEquals(catalogue[0], expanded.files[3]);
        assertSame(expanded, AudioService.playlist);
    }

    /**
     * Saves a playlist with every field set to s.json, loads it back and compares each field and
     * each array.
     */
    @Test
    public void savesCurrentPlaylistWithEveryField() {
        Playlist playlist = new Playlist();
        playlist.id = "p3";
        playlist.title = "All";
        playlist.creator = "me";
        playlist.info = "info";
        playlist.annotation = "note";
        playlist.image = "cover.png";
        playlist.genre = "jazz";
        playlist.currentTrack = 1;
        playlist.repeatMode = 2;
        playlist.position = 90000L;
        playlist.shuffle = true;
        playlist.files = new String[] { "a.mp3", "b.mp3" };
        playlist.titles = new String[] { "A", "B" };
        playlist.descriptions = new String[] { "a", "b" };
        playlist.trackTypes = new String[] { "audio/mpeg", "audio/ogg" };
        Audioplayer_1589358196_23faadc52b_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(List.of("PLAYLIST_SAVED"), run(intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "s.json")));
        run(load("s.json"));
        Playlist loaded = Audioplayer_1589358196_23faadc52b_PlaylistManager.getCurrentPlaylist();
        // The literals box to Integer, Integer, Long and Boolean, so equality also needs the
        // loaded fields to box to those types.
        assertEquals(List.of("p3", "All", "me", "info", "note", "cover.png", "jazz", 1, 2, 90000L, true),
                List.of(loaded.id, loaded.title, loaded.creator, loaded.info, loaded.annotation, loaded.image, loaded.genre,
                        loaded.currentTrack, loaded.repeatMode, loaded.position, loaded.shuffle));
        assertArrayEquals(playlist.files, loaded.files);
        assertArrayEquals(playlist.titles, loaded.titles);
        assertArrayEquals(playlist.descriptions, loaded.descriptions);
        assertArrayEquals(playlist.trackTypes, loaded.trackTypes);
    }

    /**
     * setUp left no current playlist, so expanding is an error, and an empty filename cannot be
     * loaded; afterwards none of the busy flags may stay set.
     */
    @Test
    public void badRequestsAreReported() throws IOException {
        ComponentName manager = new ComponentName(context, Audioplayer_1589358196_23faadc52b_PlaylistManager.class);
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expand(manager, PREFIX, "q.json")));
        assertEquals(List.of("ERROR ERROR_LOADING"), run(load("")));
        // A file that does not parse is a loading error.
        writeBad("bad.json");
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load("bad.json")));
        assertFalse(Audioplayer_1589358196_23faadc52b_PlaylistManager.isLoading(context));
        assertFalse(Audioplayer_1589358196_23faadc52b_PlaylistManager.isSaving(context));
        assertFalse(Audioplayer_1589358196_23faadc52b_PlaylistManager.isExpanding(context));
    }

    @Test
    public void cancelStopsQueuedLoad() throws IOException {
        write("p.json", System.currentTimeMillis());
        Audioplayer_1589358196_23faadc52b_PlaylistManager service = AppHost.service(Audioplayer_1589358196_23faadc52b_PlaylistManager.class);
        // The load is queued and the cancel taken in before the worker reaches it, so the only
        // broadcast is CANCELLED_LOADING and the service stops itself.
        runBehindCancel(service, load("p.json"), intent(PREFIX + "action.CANCEL"));
        assertEquals(List.of("ERROR CANCELLED_LOADING"), names());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * The same cancel path on the 1589361654 manager with an expand queued; its cancel intent
     * names the component explicitly, since it is built from an action alone.
     */
    @Test
    public void cancelStopsQueuedExpand() {
        Playlist playlist = new Playlist();
        playlist.id = "p4";
        Audioplayer_1589361654_7dee56fc10_PlaylistManager.setLoadedPlaylist(playlist);
        Audioplayer_1589361654_7dee56fc10_PlaylistManager service = AppHost.service(Audioplayer_1589361654_7dee56fc10_PlaylistManager.class);
        String prefix = Audioplayer_1589361654_7dee56fc10_PlaylistManager.getActionPrefix();
        runBehindCancel(service, expand(new ComponentName(context, service.getClass()), prefix, ""),
                new Intent(prefix + "action.CANCEL").setComponent(new ComponentName(context, service.getClass())));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), names());
    }

    /**
     * Hands request, then cancel, to the service while its worker waits, as it does behind a
     * long request, and then lets the worker handle the request.
     */
    private void runBehindCancel(IntentService service, Intent request, Intent cancel) {
        // The private field in which IntentService keeps its worker looper, read by reflection.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        CountDownLatch cancelSent = new CountDownLatch(1);
        // This task blocks the worker until the latch opens, so both start commands below only
        // queue up.
        new Handler(worker).post(() -> {
            try {
                cancelSent.await();
            }
            catch (InterruptedException exc) {
                Thread.currentThread().interrupt();
            }
        });
        // Start ids 1 and 2, given on the test thread in request-then-cancel order.
        service.onStartCommand(request, 0, 1);
        service.onStartCommand(cancel, 0, 2);
        // Opening the latch lets the worker leave the blocking task and go on to the request.
        cancelSent.countDown();
        // idle waits for the worker to handle what is queued; idling the main looper then delivers
        // the local broadcasts, which LocalBroadcastManager dispatches there.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drives PlaylistLoader and PlaylistExpander directly: a cancel during the file read makes
     * read return null, and a cancel after the tracks are added makes build return null.
     */
    @Test
    public void cancelStopsLoaderAndExpander() throws IOException {
        write("p.json", System.currentTimeMillis());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A cancel arrives while the file is being read.
        loader.load(new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                return super.openFileInput(name);
            }
        }, "p.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.read(context));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mine");
        // The same array is passed for files, titles, descriptions and track types.
        expander.addTracks(catalogue, catalogue, catalogue, catalogue);
        expander.cancel();
        assertNull(expander.build());
    }

    /**
     * Each of the three other managers goes through the shared load-expand-save check; this one
     * reads its playlist with getLoadedPlaylist, the other two with getCurrentPlaylist.
     */
    @Test
    public void loadExpandSave1589361654() throws IOException {
        loadExpandSave(name -> Audioplayer_1589361654_7dee56fc10_PlaylistManager.createLoadIntent(context, name),
                Audioplayer_1589361654_7dee56fc10_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void loadExpandSave1589390262() throws IOException {
        loadExpandSave(name -> Audioplayer_1589390262_85176c3387_PlaylistManager.createLoadIntent(context, name),
                Audioplayer_1589390262_85176c3387_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void loadExpandSave1589390783() throws IOException {
        loadExpandSave(name -> Audioplayer_1589390783_16fba859fb_PlaylistManager.createLoadIntent(context, name),
                Audioplayer_1589390783_16fba859fb_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * Loads a saved playlist, expands it with the catalogue saving it to another file, and loads
     * that file back. These managers replace the playlist's tracks with the catalogue.
     */
    private void loadExpandSave(Function<String, Intent> load, Supplier<Playlist> current) throws IOException {
        write("p.json", System.currentTimeMillis());
        Intent loadIntent = load.apply("p.json");
        assertEquals(List.of("PLAYLIST_LOADED"), run(loadIntent));
        assertEquals("Mine", current.get().title);
        // Cutting action.LOAD out of the load action leaves this manager's prefix, since the
        // action is prefix + action.LOAD; the expand then goes to the same component as the load.
        String prefix = loadIntent.getAction().replace("action.LOAD", "");
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(loadIntent.getComponent(), prefix, "q.json")));
        // AudioService gets the same expanded playlist object.
        assertSame(current.get(), AudioService.playlist);
        assertEquals(List.of("PLAYLIST_LOADED"), run(load.apply("q.json")));
        // The id and title survive the round trip, while the files are now exactly the catalogue,
        // not a.mp3 followed by the catalogue.
        assertEquals("p1", current.get().id);
        assertEquals("Mine", current.get().title);
        assertArrayEquals(catalogue, current.get().files);
        writeBad("bad.json");
        // A screen left open by an earlier test may answer with an expand.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(load.apply("bad.json")).get(0));
    }

    /**
     * The load intent of the 1589358196 manager.
     */
    private Intent load(String filename) {
        return Audioplayer_1589358196_23faadc52b_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * An explicit intent to the 1589358196 manager carrying only an action.
     */
    private Intent intent(String action) {
        return new Intent(action, null, context, Audioplayer_1589358196_23faadc52b_PlaylistManager.class);
    }

    /**
     * An expand request with the catalogue arrays, as a screen sends it, saving to filename.
     */
    private Intent expand(ComponentName manager, String prefix, String filename) {
        return new Intent(prefix + "action.EXPAND").setComponent(manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Starts the service with intent as an app component does and returns the broadcasts it sent.
     */
    private List<String> run(Intent intent) {
        // Clearing first leaves only this request's broadcasts.
        received.clear();
        // Started through the context, as an app component would start it, rather than by calling
        // the service directly.
        context.startService(intent);
        AppHost.runServices();
        return names();
    }

    /**
     * The received broadcasts, each as its name and the status it carries, if any.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            String action = intent.getAction();
            // Keeps the text after the last dot, so prefix + broadcast.PLAYLIST_NOT_LOADED with
            // status STALE becomes PLAYLIST_NOT_LOADED STALE.
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        return names;
    }

    private void writeBad(String name) throws IOException {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            // Plain text, so the file is found but does not parse.
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Saves a playlist with one track in the app file name, with the given time of saving.
     */
    private void write(String name, long timestamp) throws IOException {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            // The JSON carries its own timestamp, which is what the staleness check reads; the
            // file itself is always written at the current time.
            out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"p1\",\"title\":\"Mine\",\"files\":[\"a.mp3\"],"
                    + "\"titles\":[\"A\"],\"descriptions\":[\"a\"],\"trackTypes\":[\"audio/mpeg\"]}").getBytes(StandardCharsets.UTF_8));
        }
    }
}
