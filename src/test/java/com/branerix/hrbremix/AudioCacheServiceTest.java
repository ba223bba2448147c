/*
 * Tests AudioCacheService end to end: it is started with intents and called through its public
 * methods, while a local HttpServer serves a fixed 40000-byte body. Service starts are only
 * recorded until run() takes each one, builds or reuses one controller per service class, sends it
 * a start command and then idles the main looper. The receiver adds every local broadcast to one
 * shared list. await() polls that list for the first match and removes it, so each broadcast
 * answers exactly one wait. Paths under /slow/ stop halfway until the slow latch opens, which lets
 * a test act while a download is still in progress.
 */
package com.branerix.hrbremix;

import static com.branerix.hrbremix.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.branerix.hrbremix.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService as the app does, with intents and its public methods, against an HTTP
 * server on 127.0.0.1. The test plays the system: it starts each service the app starts (one
 * instance per class, so FileDownloader gets its CANCEL while downloading, on real worker
 * threads) and runs the main looper, which delivers the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Fixed reply body that each downloaded file is compared against, byte for byte.
     */
    private static final byte[] AUDIO = new byte[40000];

    static {
        // Each byte is i * 31 cut to eight bits (for example i = 9 gives 279, stored as 23), so a
        // truncated or shifted copy fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 31);
    }

    /**
     * startService calls on this application are only recorded by Robolectric; nothing runs until
     * run() delivers them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so a later start of the same class reaches the instance already
     * built, and tearDown can destroy every instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every start intent that run() delivered, kept so started() can count the starts of one
     * class.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Broadcasts received and not yet taken by await(); anything left over is printed when a wait
     * times out.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /** "/slow/..." replies send half the audio, then the rest once this opens. */
    private final CountDownLatch slow = new CountDownLatch(1);
    /**
     * Volatile because server pool threads write it and the test thread reads it.
     */
    private volatile String acceptHeader;
    /**
     * A cached pool gives each request its own thread, so a /slow/ reply waiting on the latch does
     * not hold up other requests.
     */
    private ExecutorService serverThreads;
    private HttpServer server;
    private AudioCacheService service;
    /**
     * Incremented for each delivered command, so every startCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        serverThreads = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        // One handler answers every path; serve() decides the reply from the path.
        server.createContext("/", this::serve);
        server.start();
        final IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(BROADCAST_STATUS_CHANGE, BROADCAST_SAVED, BROADCAST_ERROR, BROADCAST_LOADED,
                BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_ALREADY_IN_CACHE)) {
            filter.addAction(action);
        }
        // An intent with categories only matches a filter that lists all of them, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service starts after the receiver is registered, so broadcasts it sends while
        // starting are recorded too.
        service = startCacheService();
    }

    @After
    public void tearDown() {
        // Opened first, so that a handler still waiting on a /slow/ reply returns before the
        // server stops.
        slow.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        // Runs the main-thread work that destroying the services posted.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
        // Interrupts any handler thread that is still running.
        serverThreads.shutdownNow();
    }

    /**
     * Downloads with autoplay, then checks the file's place and bytes, the Accept header sent, the
     * item's state and the started activity. A second request for the same URI must be answered
     * from the cache without a second FileDownloader start.
     */
    @Test
    public void downloadEndsInTheCacheAndASecondRequestFindsItThere() throws Exception {
        final String uri = url("/music/song.mp3");
        // FLAG_IMMUTABLE is passed explicitly when creating the PendingIntent.
        final PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        final String path = download(command(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
            .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        // The downloaded file must sit directly in the service's cache directory.
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getItemFilePath(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getCacheItem(uri).status);
        // The autoplay PendingIntent launched its test.PLAY activity.
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());

        app.startService(command(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri));
        assertEquals(path, await(BROADCAST_ALREADY_IN_CACHE, EXTRA_FROM_URI, uri).getStringExtra(EXTRA_TO_PATH));
        // A count of one shows the second request started no new download.
        assertEquals(1, started(FileDownloader.class));
        // The binder returned from onBind must give back the instance that run() started.
        assertSame(service, ((LocalBinder<?>) service.onBind(command(ACTION_START))).getService());
    }

    /**
     * An HTML reply fails on its content type and a 404 fails on the status. The test checks that
     * each message names its cause, and that each failure leaves an ERROR item with no cached
     * entry and no file.
     */
    @Test
    public void htmlReplyOrHttpFailureEndsInError() throws Exception {
        final String[][] cases = {{url("/page.html"), "text/html"}, {url("/missing.mp3"), "404"}};
        for (String[] c : cases) {
            assertTrue(service.download(c[0]));
            final String message = await(BROADCAST_ERROR, EXTRA_FILE, c[0]).getStringExtra(EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.contains(c[1]));
            assertEquals(CacheItemStatus.ERROR, service.getCacheItem(c[0]).status);
            assertFalse(service.isCached(c[0]));
            assertFalse(new File(service.getFilePath(c[0])).exists());
        }
    }

    /**
     * The first /slow/ download stops halfway, so the second one waits behind it. The waiting
     * download is cancelled first and the running one second, and each must broadcast CANCELLED. A
     * cancelled running download must leave neither the file nor its .part file behind.
     */
    @Test
    public void cancelStopsARunningAndAWaitingDownload() throws Exception {
        final String runningUri = url("/slow/running.mp3");
        final String waitingUri = url("/slow/waiting.mp3");
        service.download(runningUri);
        await(BROADCAST_DOWNLOADING, EXTRA_FROM_URI, runningUri);
        service.download(waitingUri);
        // Delivers the second start; the next assert expects it to stay QUEUED while the first
        // download is stalled.
        run();
        assertEquals(CacheItemStatus.QUEUED, service.getCacheItem(waitingUri).status);

        service.cancelDownload(waitingUri);
        assertEquals(waitingUri, await(BROADCAST_STATUS_CHANGE, EXTRA_STATUS, "CANCELLED").getStringExtra(EXTRA_FILE));
        service.cancelDownload(runningUri);
        // Delivers the CANCEL start to FileDownloader while its download is still waiting for the
        // second half.
        run();
        // Opened only after the cancel is delivered, so the cancel arrives in the middle of the
        // download.
        slow.countDown();
        assertEquals(runningUri, await(BROADCAST_STATUS_CHANGE, EXTRA_STATUS, "CANCELLED").getStringExtra(EXTRA_FILE));
        final String path = service.getFilePath(runningUri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isCached(runningUri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String uri = url("/gone.mp3");
        final String path = download(command(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri));
        // Deletion is requested through an intent, as the app does it, and not through a method
        // call.
        app.startService(command(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri));
        assertEquals(path, await(BROADCAST_DELETED, EXTRA_FROM_URI, uri).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void withoutNetworkTheDownloadIsRefused() {
        // With Robolectric's default network state downloads are allowed; clearing the active
        // network must turn that off.
        assertTrue(ConnectivityUtil.isAllowed());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ConnectivityUtil.isAllowed());
        assertFalse(service.download(url("/song.mp3")));
        // A refused download starts no service and records no item.
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(service.hasItem(url("/song.mp3")));
    }

    /**
     * Saves the cache to run.cache, ends the service and starts a new instance with no map
     * registered. A download finished before any file is chosen must be merged into the map loaded
     * from run.cache, alongside the saved item.
     */
    @Test
    public void savedCacheComesBackInANewServiceRun() throws Exception {
        final String uri = url("/kept.mp3");
        final String path = download(command(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri));
        app.startService(command(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "run.cache"));
        await(BROADCAST_SAVED, EXTRA_FILENAME, "run.cache");

        // Removed from running so that startCacheService builds a new instance instead of reusing
        // the old one.
        running.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.putCacheMap("run.cache", null); // a new process has no maps registered
        service = startCacheService();
        // downloaded before a cache file is chosen: kept and merged into the file's map
        final String early = url("/early.mp3");
        download(command(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, early));
        service.setCurrentFile("run.cache");
        await(BROADCAST_LOADED, EXTRA_FILENAME, "run.cache");
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getItemFilePath(uri));
        assertTrue(service.isCached(early));
    }

    /**
     * Writes a second map with one cached item, then merges it into a map that holds a pinned item
     * of its own. Both items must be present afterwards and other.cache must be deleted.
     */
    @Test
    public void mergeAndDeleteFileTakesInAnotherFilesItems() throws Exception {
        final String otherUri = url("/other.mp3");
        final AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFilePath(otherUri, "/other.mp3");
        other.setCached(otherUri, true);
        other.save(app, "other.cache");
        final String mine = url("/mine.mp3");
        service.setItemPinned(mine, true);

        service.mergeAndDeleteFile("other.cache");
        await(BROADCAST_LOADED, EXTRA_FILENAME, "other.cache");
        assertTrue(service.isCached(otherUri));
        assertEquals("/other.mp3", service.getFilePath(otherUri));
        assertTrue(service.isCached(mine));
        final File file = app.getFileStreamPath("other.cache");
        // The file is deleted later, so this polls until it no longer exists.
        poll("deleting " + file, () -> file.exists() ? null : file);
        service.mergeAndDeleteFile("other.cache");
        // With the file gone, a second merge starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /**
     * The download starts while a.cache is current and ends after b.cache was chosen. The result
     * must be written to a.cache on disk, with its path and DOWNLOADED status, and must not appear
     * in the current map.
     */
    @Test
    public void downloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception {
        service.setCurrentFile("a.cache");
        // An empty file extra matches only the error sent for the file that could not be loaded.
        await(BROADCAST_ERROR, EXTRA_FILE, ""); // a.cache is not written yet
        final String uri = url("/slow/late.mp3");
        service.download(uri);
        await(BROADCAST_DOWNLOADING, EXTRA_FROM_URI, uri);
        service.setCurrentFile("b.cache");
        await(BROADCAST_SAVED, EXTRA_FILENAME, "a.cache");
        slow.countDown();

        final String path = await(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, uri).getStringExtra(EXTRA_TO_PATH);
        assertTrue(new File(path).exists());
        final AudioCacheMap saved = AudioCacheMap.open(app, "a.cache");
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getFilePath(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, saved.getStatus(uri));
        assertFalse(service.hasItem(uri));
    }

    /**
     * The URI is listed (uncached) in second.cache, and its download starts while first.cache is
     * current. Switching to second.cache during the download must still record the result in
     * first.cache. It must also mark the current map as cached, autoplay once, and report
     * DOWNLOADED once.
     */
    @Test
    public void downloadOfAnotherCacheFileThatTheCurrentFileAlsoListsPlaysOnce() throws Exception {
        final String uri = url("/slow/both.mp3");
        final AudioCacheMap listed = new AudioCacheMap(8, null);
        // Listed but not cached, so after the switch the current map holds the item before the
        // download ends.
        listed.setCached(uri, false);
        listed.save(app, "second.cache");
        service.setCurrentFile("first.cache");
        await(BROADCAST_ERROR, EXTRA_FILE, ""); // first.cache is not written yet
        final PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(command(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
            .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        await(BROADCAST_DOWNLOADING, EXTRA_FROM_URI, uri);
        service.setCurrentFile("second.cache");
        await(BROADCAST_LOADED, EXTRA_FILENAME, "second.cache");
        assertTrue(service.hasItem(uri));
        final String updaterSaved = "com.branerix.hrbremix.AudioCacheUpdater.broadcast.SAVED";
        final IntentFilter filter = new IntentFilter(updaterSaved);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The same receiver is also registered for the updater's SAVED action, which is written
        // out here in full.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        slow.countDown();

        await(updaterSaved, AudioCacheUpdater.EXTRA_KEY, uri);
        await(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, uri);
        assertTrue(AudioCacheMap.open(app, "first.cache").isCached(uri));
        assertTrue(service.isCached(uri));
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        // await() removed the one DOWNLOADED it matched, so an empty remainder shows there was no
        // second report.
        assertTrue(broadcasts.stream().noneMatch(b -> BROADCAST_DOWNLOADED.equals(b.getAction())));
    }

    /**
     * A download started before any cache file is chosen must end up in the map kept after
     * run-a.cache fails to load, must autoplay exactly once and must be reported exactly once.
     */
    @Test
    public void downloadStartedBeforeAnyCacheFileWasChosenPlaysAndIsReportedOnce() throws Exception {
        final String uri = url("/slow/early.mp3");
        final PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(command(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
            .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        await(BROADCAST_DOWNLOADING, EXTRA_FROM_URI, uri);
        service.setCurrentFile("run-a.cache");
        await(BROADCAST_ERROR, EXTRA_FILE, ""); // run-a.cache is not written yet; the map is kept
        slow.countDown();

        await(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, uri);
        // Delivers anything still pending, so a second report or a second autoplay would show up
        // in the checks below.
        run();
        assertTrue(service.isCached(uri));
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(broadcasts.stream().noneMatch(b -> BROADCAST_DOWNLOADED.equals(b.getAction())));
    }

    /**
     * With capacity 2, reading a makes b the least recently used, so adding c drops b. The
     * listener must then get b with result true, and b's file must be gone.
     */
    @Test
    public void mapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        final AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + result));
        // The files written below need the map's directory to exist.
        new File(map.getDirectory()).mkdirs();
        for (String uri : Arrays.asList("http://h/a.mp3", "http://h/b.mp3")) {
            map.setFilePath(uri, map.createFilePath(uri));
            Files.write(new File(map.getFilePath(uri)).toPath(), AUDIO);
        }
        final File b = new File(map.getFilePath("http://h/b.mp3"));
        map.getItem("http://h/a.mp3");
        map.setStatus("http://h/c.mp3", CacheItemStatus.QUEUED);
        assertFalse(map.hasItem("http://h/b.mp3"));
        assertTrue(map.hasItem("http://h/a.mp3"));
        // The listener is called later, so this polls until it has recorded something.
        poll("deleting " + b, () -> deleted.isEmpty() ? null : deleted);
        assertEquals(Arrays.asList("http://h/b.mp3 true"), deleted);
        assertFalse(b.exists());
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        // Kept so a test can check what the client asked for; the last request wins.
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        try {
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is sent even for /slow/ replies, so the client expects more data
            // after the first half.
            exchange.sendResponseHeaders(200, AUDIO.length);
            final OutputStream body = exchange.getResponseBody();
            // /slow/ replies send half the body, for example 20000 of 40000 bytes; other replies
            // send all of it at once.
            final int first = path.startsWith("/slow/") ? AUDIO.length / 2 : AUDIO.length;
            body.write(AUDIO, 0, first);
            // The flush pushes the first half to the client before the handler waits.
            body.flush();
            // If the latch does not open within ten seconds, the rest is never written and closing
            // the exchange ends a short reply.
            if (first < AUDIO.length && slow.await(10, TimeUnit.SECONDS)) body.write(AUDIO, first, AUDIO.length - first);
        } catch (IOException | InterruptedException e) {
            // the client has gone
        } finally {
            // Closing in finally ends the exchange on every path, including the 404 and a client
            // that has gone.
            exchange.close();
        }
    }

    private String url(String path) {
        // The port is read from the running server because it was picked when the server was
        // bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action) {
        return new Intent(app, AudioCacheService.class).setAction(action);
    }

    private AudioCacheService startCacheService() throws Exception {
        // The start is only recorded here; run() creates the service and delivers the command.
        app.startService(command(ACTION_START));
        run();
        // run() registered the controller under the class name while handling the start above.
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    /** Starts the download as the app does and returns its path once it is in the cache. */
    private String download(Intent intent) throws Exception {
        // The matching DOWNLOADED broadcast is removed from the list once it is found.
        app.startService(intent);
        return await(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI)).getStringExtra(EXTRA_TO_PATH);
    }

    private long started(Class<?> serviceClass) {
        // Counts only intents that run() delivered, so a start still in the queue is not counted.
        return started.stream().filter(i -> i.getComponent().getClassName().equals(serviceClass.getName())).count();
    }

    /** The system's part: starts the services asked for, then runs what is due on the main thread. */
    private void run() throws ClassNotFoundException {
        // Drains every recorded start, including ones added by the previous start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // The service class is looked up from the intent's component name, and its
                // controller is created once and then reused.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            // flags 0 and a new id for every start, as the system would pass them.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Idling the main looper delivers the local broadcasts and any other work the services
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the system until the check gives a value, for ten seconds at most. */
    private <T> T poll(String what, Callable<T> check) throws Exception {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        do {
            // run() comes before each check, so starts and broadcasts from the previous round are
            // processed first.
            run();
            final T value = check.call();
            if (value != null) return value;
            // Short sleep so the worker and server threads can make progress between rounds.
            Thread.sleep(5);
        } while (System.nanoTime() < end);
        throw new AssertionError("Timed out " + what + "; broadcasts: " + broadcasts);
    }

    /** The first broadcast of AudioCacheService with the action whose extra key is value. */
    private Intent await(String action, String key, String value) throws Exception {
        // A missing extra gives null, which never equals value, so such broadcasts are skipped.
        return poll("waiting for " + action + " " + value, () -> {
            for (Iterator<Intent> it = broadcasts.iterator(); it.hasNext(); ) {
                final Intent broadcast = it.next();
                if (action.equals(broadcast.getAction()) && value.equals(broadcast.getStringExtra(key))) {
                    // Removing the match lets a later await for the same action find the next
                    // broadcast, as the cancel test does for its two CANCELLED reports.
                    it.remove();
                    return broadcast;
                }
            }
            return null;
        });
    }
}
