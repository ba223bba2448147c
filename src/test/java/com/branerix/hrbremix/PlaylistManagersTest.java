/*
 * Runs one shared scenario against seven playlist IntentService classes, handing each its own
 * class, broadcast-name prefix, load-intent factory and current-playlist accessors. check
 * registers a local broadcast receiver for the manager's result actions, reading their names by
 * reflection since they differ per class. It then drives intents either one at a time through run
 * or queued on a paused worker through queue. Both helpers clear the shared heard list first and
 * cut each received action down to its text after the last dot, so the assertions compare short
 * names such as PLAYLIST_SAVED.
 */
package com.branerix.hrbremix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each other playlist service, driven through its own actions, extras and static helpers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every broadcast in arrival order; run and queue clear it, so heard.get(0) in check
     * is the first broadcast of the latest step.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    /**
     * Runs even when check fails midway, so no test leaves its receiver registered for the next
     * one.
     */
    @After
    public void unregister() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void playlistManager() throws Exception {
        check(PlaylistManager.class, "BROADCAST_", PlaylistManager::createLoadIntent,
                PlaylistManager::getCurrentPlaylist, PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void manager8452db67c2() throws Exception {
        check(Audioplayer_1601561863_8452db67c2_PlaylistManager.class, "BROADCAST_",
                Audioplayer_1601561863_8452db67c2_PlaylistManager::loadIntent,
                Audioplayer_1601561863_8452db67c2_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1601561863_8452db67c2_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void manager9d261f8404() throws Exception {
        check(Audioplayer_1588244057_9d261f8404_PlaylistManager.class, "BROADCAST_",
                Audioplayer_1588244057_9d261f8404_PlaylistManager::buildLoadIntent,
                Audioplayer_1588244057_9d261f8404_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1588244057_9d261f8404_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void manager0bb6280295() throws Exception {
        check(Audioplayer_1588244059_0bb6280295_PlaylistManager.class, "BROADCAST_",
                Audioplayer_1588244059_0bb6280295_PlaylistManager::createLoadIntent,
                Audioplayer_1588244059_0bb6280295_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1588244059_0bb6280295_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void manager8e562f89b5() throws Exception {
        // This manager's fields are named ACTION_PLAYLIST_LOADED, ACTION_ERROR and so on, hence
        // the ACTION_ prefix.
        check(Audioplayer_1588244061_8e562f89b5_PlaylistManager.class, "ACTION_",
                Audioplayer_1588244061_8e562f89b5_PlaylistManager::createLoadIntent,
                Audioplayer_1588244061_8e562f89b5_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1588244061_8e562f89b5_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void managerDa0cc7b4bc() throws Exception {
        // The prefix makes check read fields such as ACTION_BROADCAST_PLAYLIST_SAVED.
        check(Audioplayer_1588244061_da0cc7b4bc_PlaylistManager.class, "ACTION_BROADCAST_",
                Audioplayer_1588244061_da0cc7b4bc_PlaylistManager::loadIntent,
                Audioplayer_1588244061_da0cc7b4bc_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1588244061_da0cc7b4bc_PlaylistManager::setCurrentPlaylist);
    }

    @Test
    public void managerBb58ac08d6() throws Exception {
        // An empty prefix reads the bare field names PLAYLIST_LOADED through ERROR; this manager's
        // accessors are named for the loaded playlist instead of the current one.
        check(Audioplayer_1601562793_bb58ac08d6_PlaylistManager.class, "",
                Audioplayer_1601562793_bb58ac08d6_PlaylistManager::createLoadIntent,
                Audioplayer_1601562793_bb58ac08d6_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1601562793_bb58ac08d6_PlaylistManager::setLoadedPlaylist);
    }

    /**
     * EXPAND a partial playlist and save it, LOAD that file, SAVE the current playlist; then a
     * missing and an unreadable file, a CANCEL behind an EXPAND and ahead of a LOAD, SAVE and
     * EXPAND without a current playlist. broadcast is the prefix of the manager's broadcast
     * constant names.
     */
    private void check(Class<? extends IntentService> manager, String broadcast,
                       BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> current,
                       Consumer<Playlist> setCurrent) throws Exception {
        // Broadcasts carrying the default category then still match; intents with no category
        // match either way.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(constant(manager, broadcast + name));
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Key of the extra that tells why a load failed or an ERROR was sent.
        String status = constant(manager, "EXTRA_STATUS");

        // Only the six header fields are set and there are no items, so EXPAND must fill the items
        // from the resource arrays while keeping these values, as assertExpanded checks.
        Playlist partial = new Playlist("p1", "Favourites");
        partial.artist = "Artist";
        partial.album = "Album";
        partial.genre = "Genre";
        partial.artwork = "cover.png";
        setCurrent.accept(partial);
        // This intent is reused later, once queued ahead of a CANCEL and once with no current
        // playlist.
        Intent expand = intent(manager, "ACTION_EXPAND", "expanded.json")
                .putExtra(constant(manager, "EXTRA_FILES_RES_ID"), R.array.playlist_files)
                .putExtra(constant(manager, "EXTRA_TITLES_RES_ID"), R.array.playlist_titles)
                .putExtra(constant(manager, "EXTRA_DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions)
                .putExtra(constant(manager, "EXTRA_TRACK_TYPES_RES_ID"), R.array.playlist_track_types)
                .putExtra(constant(manager, "EXTRA_SAVE_AFTER_EXPANDING"), true);
        // With save-after-expanding set, EXPANDED comes before SAVED, and expanded.json is written
        // for the load step below.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager, expand));
        assertExpanded(current.get());
        // The expanded playlist must be the very object AudioService holds.
        assertSame(current.get(), AudioService.playlist);

        // Clearing the current playlist first means only the load can set it again.
        setCurrent.accept(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(manager, loadIntent.apply(app, "expanded.json")));
        assertExpanded(current.get());

        // SAVE writes the playlist just loaded; reading copy.json back with PlaylistLoader checks
        // the file on disk rather than the playlist in memory.
        assertEquals(asList("PLAYLIST_SAVED"), run(manager, intent(manager, "ACTION_SAVE", "copy.json")));
        Playlist.PlaylistLoader copy = new Playlist.PlaylistLoader();
        copy.open(app, "copy.json");
        assertExpanded(copy.getPlaylist(app));

        // A file that does not exist gives NOT_LOADED with status NOT_FOUND.
        assertEquals(asList("PLAYLIST_NOT_LOADED"), run(manager, loadIntent.apply(app, "missing.json")));
        assertEquals("NOT_FOUND", heard.get(0).getStringExtra(status));
        // Plain text in place of a playlist must give ERROR_LOADING, a status distinct from
        // NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED"), run(manager, loadIntent.apply(app, "bad.json")));
        assertEquals("ERROR_LOADING", heard.get(0).getStringExtra(status));

        // The CANCEL is started while the expand still waits on the held worker; the expand ends
        // in one ERROR with no EXPANDED or SAVED, and the load queued behind them still runs.
        assertEquals(asList("ERROR", "PLAYLIST_LOADED"), queue(manager, expand,
                intent(manager, "ACTION_CANCEL", null), loadIntent.apply(app, "expanded.json")));
        assertEquals("CANCELLED_EXPANDING", heard.get(0).getStringExtra(status));

        // With no current playlist, both SAVE and EXPAND send a single ERROR, and the failed
        // expand leaves the current playlist null.
        setCurrent.accept(null);
        assertEquals(asList("ERROR"), run(manager, intent(manager, "ACTION_SAVE", "none.json")));
        assertEquals("ERROR_SAVING", heard.get(0).getStringExtra(status));
        assertEquals(asList("ERROR"), run(manager, expand));
        assertEquals("ERROR_EXPANDING", heard.get(0).getStringExtra(status));
        assertNull(current.get());
    }

    /**
     * Passes only if the header fields kept the partial playlist's values and the item titles
     * equal, in order, the playlist_titles array the expand drew from.
     */
    private void assertExpanded(Playlist playlist) {
        assertEquals(asList("p1", "Favourites", "Artist", "Album", "Genre", "cover.png"), asList(
                playlist.id, playlist.name, playlist.artist, playlist.album, playlist.genre, playlist.artwork));
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        assertEquals(asList(app.getResources().getStringArray(R.array.playlist_titles)), titles);
    }

    /** Runs one intent through the manager and returns the last part of each broadcast it sent. */
    private List<String> run(Class<? extends IntentService> manager, Intent intent) {
        heard.clear();
        // The whole lifecycle runs on the test thread, so the intent is handled before this
        // returns. Local broadcasts are delivered through the main looper, hence the idle before
        // reading heard.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return names();
    }

    /**
     * Starts the intents on one instance of the manager while its worker is held, so each is queued
     * behind the one before, then lets the worker run them; returns as run does.
     */
    private List<String> queue(Class<? extends IntentService> manager, Intent... intents) throws Exception {
        heard.clear();
        // create starts the worker thread; IntentService keeps its looper in a private field, so
        // it is read by reflection.
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        ShadowLooper worker = shadowOf((Looper) looper.get(service));
        // With the worker paused, each started intent waits in its queue instead of running at
        // once.
        worker.pause();
        for (int i = 0; i < intents.length; i++) {
            // Start ids rise 1, 2, 3 as the system would hand them out, and the intents are queued
            // in this order.
            service.onStartCommand(intents[i], 0, i + 1);
        }
        // The worker then handles the intents in start order; the main looper afterwards delivers
        // their broadcasts.
        worker.idle();
        shadowOf(Looper.getMainLooper()).idle();
        return names();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent sent : heard) {
            // An action ending in .PLAYLIST_SAVED gives PLAYLIST_SAVED; an action with no dot is
            // kept whole, since lastIndexOf returns -1 and substring(0) is used.
            names.add(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private Intent intent(Class<? extends IntentService> manager, String action, String filename) throws Exception {
        // The action and the filename key are the manager's own constants, and the explicit
        // component addresses that class; a null filename is stored as a null extra.
        return new Intent(constant(manager, action), null, app, manager).putExtra(constant(manager, "EXTRA_FILENAME"), filename);
    }

    /** Reads one of the manager's own (mostly private) string constants. */
    private static String constant(Class<?> manager, String name) throws Exception {
        // getDeclaredField sees only fields declared on this class, not inherited ones, and
        // get(null) works only because the constants are static.
        Field field = manager.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }
}
