/*
 * Launches the three player activities with a launcher intent and checks what they show: the
 * catalogue rows, dialog 2 with a track's ID3v1 tag, a notification and an AudioService play
 * intent, or a toast for a track that cannot be fetched. Tracks come from a local HttpServer whose
 * handler answers from the tracks map by request path, so every URL a test uses is built on base.
 * The playlist managers hold their playlist statically, so setUp clears them and tests set one
 * before launching. Every launched controller is recorded so tearDown can close it. tap polls the
 * main looper until the lookup started by a click has removed dialog 3.
 */
package com.oblarix.nussadanrara;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screens, launched as the launcher starts them, with a track server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Bodies by request path; the server thread reads this map, which setUp fills before the
     * server starts.
     */
    private final Map<String, byte[]> tracks = new HashMap<>();
    /**
     * Every launch adds its controller here so tearDown can take the screen down.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();
    private HttpServer server;
    /**
     * The loopback address plus the port the system picked, set once the server is running.
     */
    private String base;
    /**
     * A path in the app's files directory that no test ever creates, so reading it fails.
     */
    private String missing;

    @Before
    public void setUp() throws IOException {
        forgetPlaylists();
        byte[] tagged = new byte[400];
        // An ID3v1 tag in the last 128 bytes: "TAG", then title, artist and album, 30 bytes each.
        String tag = String.format("TAG%-30s%-30s%-30s", "Song", "Singer", "Record");
        // The body is 400 bytes, so the tag starts at 400 - 128 = 272; its 93 formatted characters
        // are ASCII, and the rest of the tag area stays zero.
        System.arraycopy(tag.getBytes(), 0, tagged, 272, tag.length());
        tracks.put("/tagged.mp3", tagged);
        // All zero bytes, so there is no TAG marker at offset 272 and the fields shown for it are
        // empty.
        tracks.put("/plain.mp3", new byte[400]);
        // Ten bytes, fewer than the 128 a tag needs; lookupTellsWhyItHasNoTrack expects code -3
        // for it.
        tracks.put("/short.mp3", new byte[10]);
        // Port 0 lets the system choose a free port, which is read back below for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = tracks.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with length -1, which sends no body; known ones get 200 with
            // their exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        missing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.mp3").getPath();
    }

    @After
    public void tearDown() {
        // Destroyed screens leave LocalBroadcastManager, which outlives a test.
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Every screen must list the three catalogue titles on its first launch and again on a later
     * one after forgetPlaylists.
     */
    @Test
    public void screensListTheCatalogueThenTheSavedPlaylist() {
        List<Class<? extends Activity>> screens = Arrays.asList(Audioplayer_1589361654_7dee56fc10.class,
                Audioplayer_1589390262_85176c3387.class, Audioplayer_1589390783_16fba859fb.class);
        List<String> catalogue = Arrays.asList("Track 1", "Track 2", "Track 3");
        for (Class<? extends Activity> screen : screens) {
            assertEquals(catalogue, rows(launch(screen)));
        }
        // The next start: the managers hold no playlist, and each loads its saved one.
        forgetPlaylists();
        for (Class<? extends Activity> screen : screens) {
            assertEquals(catalogue, rows(launch(screen)));
            // The status is read from a preferences file named after the screen class, so each
            // screen's manager is checked on its own.
            assertEquals("FRESH", RuntimeEnvironment.getApplication()
                    .getSharedPreferences(screen.getName() + ".PlaylistManager", Context.MODE_PRIVATE)
                    .getString("STATUS", null));
        }
    }

    /**
     * Row 0 is tagged.mp3, so the message is the title One, then the tag's Song, Singer and
     * Record, then the description First.
     */
    @Test
    public void tappedTrackShowsItsTagInDialog2() throws InterruptedException {
        // Setting the manager's playlist before launch makes the screen list these three tracks
        // instead of the catalogue.
        Audioplayer_1589390783_16fba859fb_PlaylistManager.setCurrentPlaylist(playlist());
        tap(launch(Audioplayer_1589390783_16fba859fb.class), 0);
        assertEquals("One\nTitle: Song\nArtist: Singer\nAlbum: Record\nFirst", dialog2());
    }

    @Test
    public void playerShowsNotifiesAndPlaysTappedTracks() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Audioplayer_1589390262_85176c3387_PlaylistManager.setCurrentPlaylist(playlist());
        Audioplayer_1589390262_85176c3387 player = launch(Audioplayer_1589390262_85176c3387.class);
        tap(player, 0);
        // The first notification posted carries the tag's title and artist.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Singer", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getNextStartedService takes the oldest started intent off the list, so the later call
        // sees the play for row 1.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(base + "/tagged.mp3", play.getStringExtra(AudioService.EXTRA_LOCATION));
        // A track without a tag shows dialog 2 with empty fields, and is played too.
        tap(player, 1);
        // Even with no tag, the tap ends on dialog 2 rather than on a toast.
        assertEquals(2, (int) shadowOf(player).getLastShownDialogId());
        assertEquals("Two", player.trackName);
        assertEquals("", player.trackTitle + player.trackArtist + player.trackAlbum);
        assertEquals(base + "/plain.mp3",
                shadowOf(app).getNextStartedService().getStringExtra(AudioService.EXTRA_LOCATION));
    }

    @Test
    public void trackThatCannotBeFetchedShowsAToastAndKeepsItsUrl() throws InterruptedException {
        Audioplayer_1589361654_7dee56fc10_PlaylistManager.setLoadedPlaylist(playlist());
        Audioplayer_1589361654_7dee56fc10 screen = launch(Audioplayer_1589361654_7dee56fc10.class);
        // Row 2 is the missing file, so the lookup fails and the screen keeps its path in
        // failedTrackUrl.
        tap(screen, 2);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(missing, screen.failedTrackUrl);
    }

    @Test
    public void lookupTellsWhyItHasNoTrack() {
        // Each failed lookup calls onError with the URL and a code, then onResult with null: -1
        // for the file that is not there, -3 for a body too short for a tag, and the HTTP status
        // for a 404.
        assertEquals(Arrays.asList(missing + " -1", null), lookUp(missing));
        assertEquals(Arrays.asList(base + "/short.mp3 -3", null), lookUp(base + "/short.mp3"));
        assertEquals(Arrays.asList(base + "/absent.mp3 404", null), lookUp(base + "/absent.mp3"));
    }

    /**
     * The managers' playlists are static, so clearing them stops one test's playlist reaching the
     * next launch.
     */
    private static void forgetPlaylists() {
        Audioplayer_1589361654_7dee56fc10_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1589390262_85176c3387_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589390783_16fba859fb_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Three parallel arrays of length 3, in row order: a tagged track, an untagged one and one
     * that cannot be fetched.
     */
    private Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.files = new String[] {base + "/tagged.mp3", base + "/plain.mp3", missing};
        playlist.titles = new String[] {"One", "Two", "Three"};
        playlist.descriptions = new String[] {"First", "Second", "Third"};
        playlist.trackTypes = new String[] {"audio/mpeg", "audio/mpeg", "audio/mpeg"};
        return playlist;
    }

    /**
     * setup takes the screen through create, start and resume; the controller is kept for
     * tearDown.
     */
    private <T extends Activity> T launch(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        launched.add(controller);
        AppHost.runServices();
        return controller.get();
    }

    /**
     * The list is taken as the first child of the content view, which holds only while the screen
     * sets the list as its whole content.
     */
    private static RecyclerView list(Activity screen) {
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Reads only the rows laid out as children, each of which must be a TextView.
     */
    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /*
     * Taps a row, then waits until the lookup has removed dialog 3 (Robolectric's removeDialog
     * forgets the dialog without dismissing it).
     */
    private static void tap(Activity screen, int row) throws InterruptedException {
        list(screen).getChildAt(row).performClick();
        // The click must show dialog 3 at once, before the lookup ends.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        // Fails the test if dialog 3 is still registered after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(screen).getDialogById(3) != null) {
            assertTrue(System.currentTimeMillis() < end);
            // Between checks the sleep lets the lookup progress and idle runs the main-looper work
            // it has posted, including the removal of dialog 3.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String dialog2() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<Object> lookUp(String url) {
        List<Object> told = new ArrayList<>();
        // run is called directly, so the lookup happens on this thread and both callbacks have
        // added their entries, in order, before the list is returned.
        new TrackLookup(url, new TrackLookup.ResultCallback() {
            @Override
            public void onResult(TrackResult result) {
                told.add(result);
            }

            @Override
            public void onError(String url, int code) {
                told.add(url + " " + code);
            }
        }).run();
        return told;
    }
}
