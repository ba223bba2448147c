/*
 * Tests AudioPlayerPlaylistManager by running single intents on freshly built instances and
 * reading the local broadcasts they send. handle() runs one intent on the calling thread and idles
 * the main looper, so its broadcasts are in the list before any assert. The current playlist is
 * static and reset in setUp, because tests set it and read it back. The tests cover the expand,
 * save and load round trip, load failures, cancelling a queued load and status queries read from
 * SharedPreferences.
 */
package com.branerix.hrbremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.Before;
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

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerPlaylistManagerTest {
    /**
     * Name of the app-private file that is saved and loaded.
     */
    private static final String FILE = "playlist.json";
    /**
     * Every broadcast received, in order of arrival; last() reads the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static playlist that an earlier test may have left set.
        AudioPlayerPlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioPlayerPlaylistManager.BROADCAST_PLAYLIST_LOADED,
                AudioPlayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, AudioPlayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                AudioPlayerPlaylistManager.BROADCAST_PLAYLIST_SAVED, AudioPlayerPlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Added so broadcasts carrying the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void handle(Intent intent) {
        // A new instance per intent; handleIntent runs onHandleIntent on this thread and not on
        // the worker looper.
        Robolectric.buildIntentService(AudioPlayerPlaylistManager.class, intent).create().handleIntent();
        // Delivers the broadcasts that handling the intent queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String action) {
        return new Intent(action, null, app, AudioPlayerPlaylistManager.class);
    }

    /** The last broadcast's action (without the prefix) and its status extra, if any. */
    private String last() {
        // Throws if nothing was broadcast yet, which makes such a test fail.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String status = intent.getStringExtra(AudioPlayerPlaylistManager.EXTRA_STATUS);
        String action = intent.getAction().substring(AudioPlayerPlaylistManager.getPrefix().length());
        // For example, an ERROR broadcast with status ERROR_SAVING gives "broadcast.ERROR
        // ERROR_SAVING".
        return status == null ? action : action + " " + status;
    }

    private void write(String text) throws Exception {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Only the titles array can be swapped, so a test can give it a different length; the save
     * flag makes the expansion also write FILE.
     */
    private Intent expandIntent(int titles) {
        Intent intent = action(AudioPlayerPlaylistManager.ACTION_EXPAND_PLAYLIST);
        intent.putExtra(AudioPlayerPlaylistManager.EXTRA_FILES_RESOURCE_ID, R.array.playlist_files);
        intent.putExtra(AudioPlayerPlaylistManager.EXTRA_TITLES_RESOURCE_ID, titles);
        intent.putExtra(AudioPlayerPlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioPlayerPlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, R.array.playlist_track_types);
        intent.putExtra(AudioPlayerPlaylistManager.EXTRA_FILENAME, FILE);
        intent.putExtra(AudioPlayerPlaylistManager.EXTRA_SAVE_FILE_FLAG, true);
        return intent;
    }

    /**
     * Expands a playlist that has a name and an artist, then loads it back from the saved file.
     * The loaded playlist must keep the name and artist and carry the titles and file locations of
     * the resource arrays.
     */
    @Test
    public void expandSavesAndTheSavedFileLoadsBack() {
        Playlist partial = new Playlist("mix", "The mix");
        partial.artist = "Various";
        AudioPlayerPlaylistManager.setCurrentPlaylist(partial);
        handle(expandIntent(R.array.playlist_titles));
        assertEquals("broadcast.PLAYLIST_SAVED", last());
        // The expansion is reported first and the save afterwards.
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction()
                .substring(AudioPlayerPlaylistManager.getPrefix().length()));
        // The manager must also hand its current playlist to AudioService.
        assertSame(AudioPlayerPlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(3, AudioPlayerPlaylistManager.getCurrentPlaylist().items.size());

        AudioPlayerPlaylistManager.setCurrentPlaylist(null);
        handle(AudioPlayerPlaylistManager.createLoadIntent(app, FILE));
        assertEquals("broadcast.PLAYLIST_LOADED", last());
        Playlist loaded = AudioPlayerPlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("The mix", loaded.name);
        assertEquals("Various", loaded.artist);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(titles[2], loaded.items.get(2).title);
        assertEquals(files[2], loaded.items.get(2).location);
        // A playlist loaded after an expand-and-save reads back as FRESH.
        assertEquals(PlaylistStatus.FRESH, AudioPlayerPlaylistManager.readStatus(app));
    }

    @Test
    public void expandWithArraysOfUnequalLengthFails() {
        AudioPlayerPlaylistManager.setCurrentPlaylist(new Playlist("mix", "The mix"));
        // A framework array stands in for the titles, so the titles differ in length from the
        // other arrays.
        handle(expandIntent(android.R.array.emailAddressTypes));
        assertEquals("broadcast.ERROR ERROR_EXPANDING", last());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() {
        // No current playlist is set, so saving must fail without creating the file.
        handle(action(AudioPlayerPlaylistManager.ACTION_SAVE_PLAYLIST).putExtra(AudioPlayerPlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals("broadcast.ERROR ERROR_SAVING", last());
        assertFalse(app.getFileStreamPath(FILE).exists());

        Playlist playlist = new Playlist("mix", "The mix");
        playlist.items.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "First", "audio/mpeg"));
        AudioPlayerPlaylistManager.setCurrentPlaylist(playlist);
        handle(action(AudioPlayerPlaylistManager.ACTION_SAVE_PLAYLIST).putExtra(AudioPlayerPlaylistManager.EXTRA_FILENAME, FILE));
        assertEquals("broadcast.PLAYLIST_SAVED", last());
        assertEquals(PlaylistStatus.SAVED, AudioPlayerPlaylistManager.readStatus(app));
        handle(AudioPlayerPlaylistManager.createLoadIntent(app, FILE));
        // Loading back what was saved keeps the item's description.
        assertEquals("First", AudioPlayerPlaylistManager.getCurrentPlaylist().items.get(0).description);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // No file has been written yet.
        handle(AudioPlayerPlaylistManager.createLoadIntent(app, FILE));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last());

        write("{\"timestamp\": 1000, \"id\": \"old\", \"name\": \"Old\", \"tracks\": []}");
        // The same old file is refused with a one-day limit (86400000 ms) and then loads when no
        // limit is given.
        handle(AudioPlayerPlaylistManager.createLoadIntent(app, FILE).putExtra(AudioPlayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last());
        handle(AudioPlayerPlaylistManager.createLoadIntent(app, FILE));
        assertEquals("broadcast.PLAYLIST_LOADED", last());

        // Content that is not JSON must fail the load and must not leave the status reporting a
        // load.
        write("not a playlist");
        handle(AudioPlayerPlaylistManager.createLoadIntent(app, FILE));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        assertFalse(AudioPlayerPlaylistManager.isLoading(app));

        handle(AudioPlayerPlaylistManager.createLoadIntent(app, ""));
        assertEquals("broadcast.ERROR ERROR_LOADING", last());
        // The error for an empty filename carries no playlist id.
        assertNull(broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioPlayerPlaylistManager.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void cancelStopsTheLoadQueuedBeforeItAndNotALaterOne() throws Exception {
        write("{\"timestamp\": 1000, \"id\": \"old\", \"name\": \"Old\", \"tracks\": []}");
        // Built without an intent, so commands are sent by hand through onStartCommand.
        AudioPlayerPlaylistManager service = Robolectric.buildIntentService(AudioPlayerPlaylistManager.class).create().get();
        // IntentService keeps its worker looper in this private field, which is read through
        // reflection so the test can control it.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        ShadowLooper worker = shadowOf((Looper) looper.get(service));
        // While the worker is paused, both commands are only queued, so the cancel is in place
        // before the load runs.
        worker.pause();
        service.onStartCommand(AudioPlayerPlaylistManager.createLoadIntent(app, FILE), 0, 1);
        service.onStartCommand(action(AudioPlayerPlaylistManager.ACTION_CANCEL_PLAYLIST_LOAD), 0, 2);
        // Runs the load and then the cancel in queue order; the load must still end as
        // CANCELLED_LOADING.
        worker.idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("broadcast.ERROR CANCELLED_LOADING", last());
        assertNull(AudioPlayerPlaylistManager.getCurrentPlaylist());

        // A load queued after the cancel is not affected by it.
        service.onStartCommand(AudioPlayerPlaylistManager.createLoadIntent(app, FILE), 0, 3);
        worker.idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("broadcast.PLAYLIST_LOADED", last());
    }

    /**
     * With no stored value the status is UNKNOWN. Each row gives a stored status and the expected
     * isLoading, isExpanding and isBusy values. The whole row is compared, so a failure names the
     * status that broke.
     */
    @Test
    public void statusQueriesFollowTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, AudioPlayerPlaylistManager.readStatus(app));
        String[] expected = {"LOADING true false false", "EXPANDING true true true", "SAVING false false true",
                "SAVED false false false"};
        for (String row : expected) {
            String[] parts = row.split(" ");
            // commit() writes the status before the queries below read it.
            app.getSharedPreferences(AudioPlayerPlaylistManager.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(AudioPlayerPlaylistManager.KEY_STATUS, parts[0]).commit();
            assertEquals(row, parts[0] + " " + AudioPlayerPlaylistManager.isLoading(app) + " "
                    + AudioPlayerPlaylistManager.isExpanding(app) + " " + AudioPlayerPlaylistManager.isBusy(app));
        }
    }
}
