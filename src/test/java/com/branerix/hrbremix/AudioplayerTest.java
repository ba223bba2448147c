/*
 * Tests the start screen and the track info dialog in Robolectric, with tracks served by a local
 * HttpServer whose replies are five bytes. Each track test saves a one-track playlist, launches
 * through Start and taps the track. It then idles the main looper until the lookup dialog (3) is
 * removed and checks the info dialog (2) or the latest toast. Tags are registered with
 * ShadowMediaMetadataRetriever for the track's path in the activity's cache directory.
 */
package com.branerix.hrbremix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The player's start and its track info, with tracks served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Holds the handler for held.mp3 until a test or stop() opens it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    /** Serves any track but missing.mp3 (404); held.mp3 only once released. */
    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/held.mp3")) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the reply is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] body = "audio".getBytes("UTF-8");
            // missing.mp3 gets a 404 that still carries the five-byte body.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Opened before stopping, so a handler still waiting on held.mp3 can finish.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void startsAndListsTheBundledPlaylist() throws Exception {
        // Each row is shown as name, a dash, then the description, in the bundled order.
        assertEquals(asList("Morning Drive - The morning show", "Night Shift - Music through the night",
                "Weekend Mix - The weekend's mix"), Start.rows(Start.launch()));
    }

    @Test
    public void showsTheTagsOfATaggedTrack() throws Exception {
        Activity activity = launchWith("tagged.mp3");
        String path = new File(activity.getCacheDir(), "tagged.mp3").getPath();
        // Registered after launch but before the tap, under the path in the cache directory where
        // the test expects the download.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        tapTrackAndAwaitEnd(activity);
        // The comment field is hidden because no comment tag is set.
        assertEquals(asList("tagged.mp3 title", "Artist: The Band", "Album: First Album", "Genre: Jazz",
                "tagged.mp3 description"), shownInfo(activity));
    }

    @Test
    public void showsTitleAndDescriptionOfATrackWithoutTags() throws Exception {
        Activity activity = launchWith("plain.mp3");
        tapTrackAndAwaitEnd(activity);
        assertEquals(asList("plain.mp3 title", "plain.mp3 description"), shownInfo(activity));
    }

    @Test
    public void failedDownloadClosesTheLookupWithAToast() throws Exception {
        Activity activity = launchWith("missing.mp3");
        tapTrackAndAwaitEnd(activity);
        // A failed download must close the lookup without opening the info dialog.
        assertNull(shadowOf(activity).getDialogById(2));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheLookupShowsNoResult() throws Exception {
        Activity activity = launchWith("held.mp3");
        AlertDialog lookup = tapTrack(activity);
        // The negative button cancels the lookup while held.mp3 is still waiting on the server.
        lookup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        assertFalse(lookup.isShowing());
        release.countDown();
        // The download still ends and hands its result to the main thread, which drops it.
        long end = System.currentTimeMillis() + 10000;
        // The main looper stays idle until the finished download posts its result.
        while (looper.isIdle()) {
            assertTrue("no result came", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // Runs the posted result, which must neither show dialog 2 nor show a toast.
        looper.idle();
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }

    /** Starts the app on a saved playlist of one track served here. */
    private Activity launchWith(String name) throws Exception {
        // The track URL points at this test's server, and the title and description are derived
        // from the name.
        Playlist playlist = new Playlist("test", "Test");
        playlist.items.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name,
                name + " title", name + " description", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(),
                Audioplayer_1588244059_0bb6280295.PLAYLIST_FILE);
        // The saved playlist is written before launch so the start screen shows it.
        return Start.launch();
    }

    /** Taps the first track; returns the getting-track-info dialog (3) it shows. */
    private static AlertDialog tapTrack(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        // The first child is the only track in a one-track playlist.
        list.getChildAt(0).performClick();
        AlertDialog lookup = (AlertDialog) shadowOf(activity).getDialogById(3);
        assertTrue(lookup.isShowing());
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf(lookup).getMessage());
        return lookup;
    }

    /** Taps the first track and runs the main looper until dialog 3 is removed (10 s at most). */
    private static void tapTrackAndAwaitEnd(Activity activity) throws InterruptedException {
        tapTrack(activity);
        long end = System.currentTimeMillis() + 10000;
        // Each round sleeps and then idles the main looper, so results posted from the download
        // thread are run.
        while (shadowOf(activity).getDialogById(3) != null) {
            // Fails after ten seconds instead of looping forever.
            assertTrue("the lookup did not end", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The visible fields of the item info dialog (2), which shows. */
    private static List<String> shownInfo(Activity activity) {
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre,
                R.id.info_comment, R.id.info_description}) {
            TextView field = info.findViewById(id);
            // Hidden fields are left out, so the list holds only what the user sees.
            if (field.getVisibility() == View.VISIBLE) {
                shown.add(field.getText().toString());
            }
        }
        return shown;
    }
}
