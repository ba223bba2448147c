/*
 * Keeps one in-memory AudioCacheMap for the current cache file and drives four helper services
 * around it: AudioCacheSaver writes a map out, AudioCacheLoader reads one in, FileDownloader
 * fetches audio, and AudioCacheUpdater records a download into a cache file that is no longer
 * current. Requests arrive as ACTION_* intents in onStartCommand or as direct calls from bound
 * clients. Results come back as local broadcasts to four inner receivers registered in onCreate,
 * which update item status and re-send AudioCache.* events. savingFileName and loadingFileName
 * stop duplicate saver and loader starts, and lastChangeTime against lastSaveTime marks the map
 * dirty. pendingUrls and foregroundCount keep the download notification in the foreground until
 * tracked downloads end, at which point a dirty map is saved.
 */
package com.branerix.hrbremix;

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

import com.branerix.hrbremix.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through LocalBinder and call the public methods directly, while
 * started clients send one of the ACTION_* intents; both paths end up in the same cacheMap and
 * bookkeeping fields.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    public AudioCacheService() {
    }

    /**
     * The same id is used to create the channel in onCreate and to build the notification, so on
     * Oreo and later the two must stay equal for the notification to appear.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Name of the cache file whose map is held in cacheMap; empty until setCurrentFile runs. Save
     * and load actions without a filename fall back to it, and download intents carry it so their
     * result broadcasts can be matched back.
     */
    private String currentFileName = "";
    /**
     * File to load once the running save ends; the saver receiver starts it and clears it, and
     * startLoader clears it when that file is loaded directly.
     */
    private String nextFileName = "";
    /**
     * File the saver is working on. A second startSaver for the same name is dropped until SAVED,
     * CANCELLED or ERROR resets this to empty; onCreate sets it to empty so the equals checks have
     * a value.
     */
    private String savingFileName;
    /**
     * Same guard as savingFileName, for the loader: a load for this name is not started again
     * until a loader result for it clears the field.
     */
    private String loadingFileName;
    /**
     * isDirty compares these two stamps; for example a change at 1000 after a save at 900 is
     * dirty, and a save at 1200 makes it clean again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URLs whose download ending should release a foreground hold. It is created lazily and set
     * back to null once the last URL is removed, so every reader checks for null first.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of open foreground holds: each startForegroundNotification adds one and each tracked
     * download end removes one. It is clamped at zero, and on reaching zero the service saves a
     * dirty map and leaves the foreground.
     */
    private int foregroundCount;

    /**
     * The count is raised before startForeground. Every call uses the same notification id, so
     * repeated calls replace the one notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static registry keyed by cache filename, shared by every instance in the process and created
     * on first put. ConcurrentHashMap refuses null values, which is why putCacheMap turns a null
     * map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty filename is ignored, so nothing is ever stored under an empty key.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }
    /**
     * Returns null when the name is empty, when nothing was ever registered, or when there is no
     * entry for the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }
    /**
     * Writes the flag into private preferences named after this class, under the same "notfound_"
     * key that mergeAndDeleteFile reads to skip the file. apply() writes asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor spe = sp.edit();
        if (spe == null) return;
        spe.putBoolean("notfound_" + filename, true);
        spe.apply();
    }
    /**
     * The map is registered under the filename before the saver starts, so the saver can find it
     * by name. ContextCompat starts the saver as a foreground service on Oreo and later, and as a
     * plain service before that.
     */
    private void startSaver(final String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        if (filename.equals(savingFileName)) return;
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }
    /**
     * The loader is started as a plain service. Clearing nextFileName when it matches stops a
     * saver result from starting the same load a second time.
     */
    final void startLoader(final String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFileName)) return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(nextFileName)) nextFileName = "";
    }

    /**
     * Passed into every map this service creates or adopts, so that file deletions reported by a
     * map become DELETED broadcasts, or ERROR broadcasts carrying the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(final String uri, final String path, final boolean result) {
            if (result) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created when the instance is constructed. onDestroy sets it to null, which is why every
     * public accessor below checks it before use.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * The same value is passed to every new AudioCacheMap created in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Each status change stamps lastChangeTime, so any change makes isDirty true. It then sends
     * STATUS_CHANGE with the status enum name and the file, and forwards to statusListener when
     * one is set.
     */
    private CacheStatusListener.StatusCallback statusCallback = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(final String filename, final CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(filename, status);
        }
    };

    /**
     * Optional second receiver of status changes; while it is null only the local broadcast is
     * sent.
     */
    private CacheStatusListener.StatusCallback statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned for each bind.
        return new LocalBinder<>(this);
    }

    // LocalBroadcastManager for this service. This gets set up in onCreate().
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be assigned before the receivers below are registered and before any broadcast
        // helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialised here because downloadFile and deleteCachedFile consult
        // ConnectivityUtil.isAllowed().
        ConnectivityUtil.init(this);

        //Notification Service
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Notification Channel for Android Oreo+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel uses low importance with no badge, lights or vibration, and is hidden on
            // the lock screen. Creating it again with the same id on a later onCreate does not add
            // a second channel.
            final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map that was cleared, or that is the shared EMPTY instance, is replaced so the
        // callback assignment below never lands on the shared EMPTY object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;

        // Each receiver is registered only when its field is null; onDestroy unregisters it and
        // nulls the field, so a later onCreate registers it afresh.
        if (downloaderReceiver == null) {
            // The filter carries CATEGORY_DEFAULT because the helper broadcasts add that category,
            // and an intent only matches a filter that lists all of its categories.
            final IntentFilter filter = new IntentFilter("com.branerix.hrbremix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.branerix.hrbremix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.branerix.hrbremix.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.branerix.hrbremix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.branerix.hrbremix.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.branerix.hrbremix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.branerix.hrbremix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.branerix.hrbremix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty string instead of null means "no save running" looks the
                // same here as after a finished save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.branerix.hrbremix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.branerix.hrbremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.branerix.hrbremix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.branerix.hrbremix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset alongside registration for the same reason as savingFileName.
                loadingFileName = "";
            }
        }
        // AudioCacheUpdater reports on downloads that were forwarded to it by the downloader
        // receiver.
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.branerix.hrbremix.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.branerix.hrbremix.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.branerix.hrbremix.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no helper result arrives during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveCacheIfChanged means an earlier save of the same
            // file that is still running does not block this final save.
            savingFileName = "";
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

        // startSaver registers the map in the static cacheMaps, so the saver can still reach it
        // after cacheMap is set to null below.
        saveCacheIfChanged();

        if (cacheMap != null) {
            // The map may stay in cacheMaps after this service is gone, so its callbacks are
            // detached to stop it calling into the destroyed instance.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_START only starts the service. SAVE and LOAD use EXTRA_FILENAME or fall back to
        // currentFileName, and when both are empty startSaver or startLoader returns without doing
        // anything. SET_ITEM is accepted but ignored.
        final String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
                String uri = intent.getStringExtra(EXTRA_FILENAME);
                if ((uri == null || uri.length() == 0) && currentFileName != null && currentFileName.length() > 0) uri = currentFileName;
                final boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
                // With ONLY_IF_CHANGED set, the save is skipped while lastChangeTime is not later
                // than lastSaveTime; without it, the save always starts.
                if (!onlyIfChanged || isDirty()) saveCache(uri);
            } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
                String uri = intent.getStringExtra(EXTRA_FILENAME);
                if ((uri == null || uri.length() == 0) && currentFileName != null && currentFileName.length() > 0) uri = currentFileName;
                startLoader(uri);
            } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
                // not handled here
            } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
                downloadFile(
                    intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)
                );
            }  else if (action.equals(AudioCacheService.ACTION_DELETE)) {
                deleteCachedFile(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            }
        }

        // not restarted automatically if killed
        return START_NOT_STICKY;
    }

    /**
     * Only the default behaviour runs; removing the task does not trigger a save here.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind, which is not overridden, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_START = "com.branerix.hrbremix.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.branerix.hrbremix.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.branerix.hrbremix.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.branerix.hrbremix.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.branerix.hrbremix.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.branerix.hrbremix.AudioCache.action.DELETE";

    // Intent extras
    public static final String EXTRA_FILENAME = "com.branerix.hrbremix.extra.FILENAME";
    /**
     * EXTRA_AUDIO_CACHE_FILENAME tags a download with the cache file it belongs to, and
     * EXTRA_MERGE_AND_DELETE marks loader requests started by mergeAndDeleteFile.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.branerix.hrbremix.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILE = "com.branerix.hrbremix.extra.FILE";
    public static final String EXTRA_STATUS = "com.branerix.hrbremix.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.branerix.hrbremix.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.branerix.hrbremix.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.branerix.hrbremix.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.branerix.hrbremix.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.branerix.hrbremix.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.branerix.hrbremix.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_OVERWRITE = "com.branerix.hrbremix.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.branerix.hrbremix.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.branerix.hrbremix.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.branerix.hrbremix.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.branerix.hrbremix.extra.ERROR_MESSAGE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.branerix.hrbremix.extra.MERGE_AND_DELETE";

    /**
     * Events sent through the local broadcast manager, each with CATEGORY_DEFAULT, for UI and
     * other local listeners.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.branerix.hrbremix.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.branerix.hrbremix.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.branerix.hrbremix.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.branerix.hrbremix.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.branerix.hrbremix.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.branerix.hrbremix.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.branerix.hrbremix.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.branerix.hrbremix.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.branerix.hrbremix.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Saves only under currentFileName and only when dirty; before any current file is set the
     * name is empty and startSaver returns.
     */
    private void saveCacheIfChanged() {
        if (isDirty()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Each action has its own block, and an early return inside one block only ends handling of
     * that single broadcast. A download counts as this service's when its tag equals
     * currentFileName or its URL is already an item in cacheMap.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // true when the download belongs to the cache file currently in use
            final boolean current = filename != null && filename.equals(currentFileName);

            if ("com.branerix.hrbremix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) return;
                // Downloads for another cache file whose URL is unknown here are ignored
                // completely.
                if (!current && !cacheMap.hasItem(uri)) return;

                final String path = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setStatus(uri, CacheItemStatus.DOWNLOADING);
                // This also tracks downloads that did not pass through downloadFile, which never
                // raised foregroundCount; their later decrement is absorbed by the clamp at zero.
                // Adding a URL already present has no effect, as pendingUrls is a set.
                addPendingUrl(uri);
                AudioCacheService.this.broadcastDownloading(uri, path);

            }
            if ("com.branerix.hrbremix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) return;
                final String path = intent.getStringExtra(EXTRA_TO_PATH);
                // true when the download belongs to another, named cache file and has a path: the
                // block below then forwards it to AudioCacheUpdater
                final boolean forwarded = !current && filename != null && filename.length() > 0 && path != null && path.length() > 0;
                // When the URL is known but the download is forwarded, both this block and the
                // forwarding below run; playback and the DOWNLOADED broadcast are then left to the
                // updater's SAVED handler. Otherwise they are sent here.
                if (current || cacheMap.hasItem(uri)) {
                    // Worked example: current is "a", the tag is "b", the path is non-empty and
                    // the URL is known here. Then current is false and forwarded is true, so the
                    // item is marked cached and DOWNLOADED here, autoplay and the broadcast are
                    // skipped, and the updater is started below.
                    cacheMap.setCached(uri, true);
                    cacheMap.setStatus(uri, CacheItemStatus.DOWNLOADED);
                    if (!forwarded && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        // A cancelled autoplay PendingIntent is swallowed, so the download still
                        // counts as finished even though no playback starts.
                        if (pendingIntent != null) try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                    // Computed before the URL is removed, because after removal isPendingUrl would
                    // always be false.
                    final boolean track = (current || isPendingUrl(uri));
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    if (!forwarded) AudioCacheService.this.broadcastDownloaded(uri, path);
                    // With two downloads started the count is 2; the first end brings it to 1 and
                    // the notification stays, and the second brings it to 0, saves a dirty map and
                    // removes the notification.
                    if (track) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (forwarded) {
                    // the download belongs to another cache file: let the updater record it there
                    Intent updaterIntent = new Intent("com.branerix.hrbremix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // All downloader extras, such as the autoplay flags and PendingIntent, are
                    // copied first so the updater can act on them. The cache filename, KEY and
                    // PATH are then set explicitly.
                    if (intent != null) updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                    updaterIntent.putExtra("com.branerix.hrbremix.extra.KEY", uri);
                    updaterIntent.putExtra("com.branerix.hrbremix.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }
            // Progress updates refresh the shared notification in place. They do not change item
            // status or foregroundCount.
            if ("com.branerix.hrbremix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) return;
                if (!current && !cacheMap.hasItem(uri)) return;

                final long downloaded = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                final long total = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                String displayName = "";
                if (path != null) {
                    // The display name is the part after the last '/', or after the last '\' if
                    // there is none. "/music/a.mp3" gives "a.mp3", a path with no separator is
                    // shown whole, and a null path leaves the text empty.
                    int p = path.lastIndexOf('/');
                    if (p < 0) p = path.lastIndexOf('\\');
                    if (p >= 0) {
                        displayName = path.substring(p + 1);
                    } else displayName = path;
                }

                // The byte counts are narrowed to int for the progress bar. A missing total extra
                // defaults to 0.
                final Notification notification = getNotificationBuilder()
                    .setContentText(displayName)
                    .setProgress((int) total, (int) downloaded, false)
                    .build();

                // Using the same id as startForeground updates the foreground notification instead
                // of posting a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);

            }
            // A cancelled download is only marked CANCELLED and releases its hold; apart from the
            // status-change broadcast, no event is sent.
            if ("com.branerix.hrbremix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) return;
                if (current || cacheMap.hasItem(uri)) {
                    cacheMap.setStatus(uri, CacheItemStatus.CANCELLED);
                    final boolean track = (current || isPendingUrl(uri));
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    if (track) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
            if ("com.branerix.hrbremix.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) return;
                if (current || cacheMap.hasItem(uri)) {
                    cacheMap.setStatus(uri, CacheItemStatus.ERROR);
                    final String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    // With a message the error names the URL; without one, broadcastError sends a
                    // generic error whose file is empty.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, uri).putExtra(EXTRA_ERROR_MESSAGE, message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else AudioCacheService.this.broadcastError();
                    final boolean track = (current || isPendingUrl(uri));
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    if (track) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the file in savingFileName are acted on; results for any other name are
     * dropped. All three outcomes clear the guard and then start a queued nextFileName load, so a
     * load always waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.branerix.hrbremix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null) return;
                if (!filename.equals(savingFileName)) return;
                // Only a successful save stamps lastSaveTime. After a cancel or error the map
                // stays dirty, so the next saveCacheIfChanged tries again.
                lastSaveTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastSaved(filename);
                savingFileName = "";
                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoader(nextFileName);
                    nextFileName = "";
                }
            }
            if ("com.branerix.hrbremix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null) return;
                if (!filename.equals(savingFileName)) return;
                AudioCacheService.this.broadcastCancelled(filename);
                savingFileName = "";
                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoader(nextFileName);
                    nextFileName = "";
                }
            }
            if ("com.branerix.hrbremix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null) return;
                if (!filename.equals(savingFileName)) return;
                AudioCacheService.this.broadcastError();
                savingFileName = "";
                if (nextFileName != null && nextFileName.length() > 0) {
                    startLoader(nextFileName);
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * LOADED either merges a foreign file into the current map, when started by
     * mergeAndDeleteFile, or completes a normal load of the current file. Merge requests never set
     * loadingFileName, so their branches leave that guard alone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.branerix.hrbremix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) return;
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    // merge the loaded cache into the current one, then delete its file
                    boolean handled = false;
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                        // Only a map already registered under the loaded name is merged; without
                        // one the broadcast is dropped and no LOADED event is sent.
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusCallback = statusCallback;
                                // merge is called on the loaded map with the current map as its
                                // argument, and the loaded map then becomes current and is
                                // registered under currentFileName.
                                if (map != cacheMap && cacheMap != null) map.merge(cacheMap);
                                cacheMap = map;
                                putCacheMap(currentFileName, cacheMap);
                            }
                            File cacheFile = getFileStreamPath(filename);
                            final String path = cacheFile.getAbsolutePath();
                            // The file is deleted in the background and the result is ignored;
                            // markNotFound below stops mergeAndDeleteFile from requesting this
                            // file again.
                            if (cacheFile.exists()) new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                }
                            }).execute(path);
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
                            handled = true;
                        }
                    }
                    if (handled) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    // If no map is registered under the name, switchCurrentFile keeps the current
                    // map and calls startLoader. That call returns at once, because
                    // loadingFileName still equals this name and is only cleared afterwards; this
                    // order is what prevents a second load.
                    switchCurrentFile(filename, true);
                    if (filename.equals(nextFileName)) nextFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                } else if (filename.equals(loadingFileName)) {
                    loadingFileName = "";
                }
            }
            if ("com.branerix.hrbremix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null) return;
                if (!filename.equals(loadingFileName)) return;
                broadcastCancelled(filename);
                loadingFileName = "";
            }
            if ("com.branerix.hrbremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // For a merge request a missing file is simply marked so it is not tried again;
                // markNotFound itself ignores a null name.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null) return;
                    if (!filename.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.branerix.hrbremix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Loader errors for merge requests are dropped without marking, so a later
                // mergeAndDeleteFile will try that file again.
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename == null) return;
                    if (!filename.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            }

        }
    }

    /**
     * The updater reports on downloads forwarded from the downloader receiver, which left autoplay
     * and the DOWNLOADED event to this receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.branerix.hrbremix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.branerix.hrbremix.extra.KEY");
                if (key == null || key.length() <= 0) return;
                final String path = intent.getStringExtra("com.branerix.hrbremix.extra.PATH");
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {}
                }
                // DOWNLOADED is sent either way; the foreground hold is released only when the key
                // was still tracked in pendingUrls.
                if (isPendingUrl(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else AudioCacheService.this.broadcastDownloaded(key, path);
            }
            // Cancel and error only release the hold of a tracked key; no AudioCache event is sent
            // for them.
            if ("com.branerix.hrbremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.branerix.hrbremix.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPendingUrl(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.branerix.hrbremix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.branerix.hrbremix.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPendingUrl(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each field is non-null exactly while its receiver is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Both stamps start at 0, so a new instance is clean. The test is strict, so equal stamps also
     * count as clean.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once and reused. Each caller sets its own content text, since a
     * previous text would otherwise stay.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)

            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)   // hide time
        ;
        return notificationBuilder;
    }

    /**
     * Saves unconditionally, unlike saveCacheIfChanged.
     */
    private void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }
    /**
     * Without a registered map, a fresh map is used (or the current one kept when merging),
     * registered under the name and then filled by the loader; the LOADED handler finishes the
     * switch. A registered map is adopted with this service's callbacks. currentFileName changes
     * last in either case.
     */
    private void switchCurrentFile(final String filename, final boolean merge) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;
            if (merge && cacheMap != null && map != cacheMap) map.merge(cacheMap);
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * These setters do nothing once onDestroy has cleared cacheMap.
     */
    public void setItemSize(final String uri, int size) {
        if (cacheMap != null) cacheMap.setItemSize(uri, size);
    }
    public void setItemStatusAt(final String uri, int index, CacheItemStatus status) {
        if (cacheMap != null) cacheMap.setStatusAt(uri, index, status);
    }
    public void setItemStatus(final String uri, CacheItemStatus status) {
        if (cacheMap != null) cacheMap.setStatus(uri, status);
    }
    public void setItemPinned(final String uri, boolean pinned) {
        if (cacheMap != null) cacheMap.setCached(uri, pinned);
    }

    /**
     * Shorthand for a download without overwrite, autoplay or PendingIntent.
     */
    public boolean download(final String uri) {
        return downloadFile(uri, false, false, null);
    }
    /**
     * A URL already pending returns true with no change. The foreground hold is taken before any
     * check, so every path that does not hand off a download gives it back; a handed-off download
     * keeps it until its end broadcast. Example: count 0, downloadFile(u) makes it 1, and
     * DOWNLOADED for u brings it back to 0.
     */
    public boolean downloadFile(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (isPendingUrl(uri)) return true;

        startForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // already downloaded: report it instead of downloading again
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getFilePath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItemStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            if (ConnectivityUtil.isAllowed()) {
                cacheMap.setStatus(uri, CacheItemStatus.QUEUED);

                final File file = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored, as the directory may already exist.
                file.mkdirs();
                // assign the target path for the item
                cacheMap.setFilePath(uri, cacheMap.createFilePath(uri));

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri) );
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // If currentFileName changes before this download ends, the receiver sees a
                // different tag and forwards the result to the updater.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);
                // reject HTML responses
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                // The downloader receives "text/html" as a type not to accept.
                downloadIntent.putStringArrayListExtra("com.branerix.hrbremix.extra.UNACCEPTABLE_MIME_TYPES", arrayList);

                startService(downloadIntent);

                addPendingUrl(uri);
                return true;
            }
        }
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
        return false;
    }
    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel. Status and foreground release then
     * arrive through the downloader receiver like any other result.
     */
    public void cancelDownload(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItemStatus status = cacheMap.getStatus(uri);
            if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {

                Intent intent = new Intent("com.branerix.hrbremix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);

            }
        }
    }

    /**
     * It returns false when no map or URL is given, when ConnectivityUtil disallows it, or when
     * the item is not cached. Otherwise it returns true, even when the path is empty and nothing
     * is done. A file that is already missing is marked uncached at once, without a DELETED event.
     */
    public boolean deleteCachedFile(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!ConnectivityUtil.isAllowed()) return false;
            if (!cacheMap.isCached(uri)) return false;
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // The callback reads the cacheMap field when the background delete
                                // finishes, not when it was started.
                                cacheMap.setCached(uri, false);
                                cacheMap.setStatus(uri, CacheItemStatus.READY);
                                broadcastDeleted(uri, path);
                            } else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    fdt.execute(path);
                } else {
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing for the current file or for a file already marked not found. The loader is
     * started directly, bypassing the loadingFileName guard, and its results go to the
     * MERGE_AND_DELETE branches of the loader receiver.
     */
    public void mergeAndDeleteFile(final String filename) {
        if (filename.length() <= 0) return;
        SharedPreferences sp = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        boolean notFound = false;
        if (sp != null && filename.length() > 0) notFound = sp.getBoolean("notfound_" + filename, false);
        if (notFound) return;
        if (filename.equals(currentFileName)) return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * When no file is current yet, the switch merges items gathered so far into the new file's
     * map. Otherwise the old map is registered under its old name and saved unconditionally, then
     * the switch runs without merging. Example: current "a", new "b" with no registered map gives
     * a save of "a" and an empty map for "b" that is then loaded.
     */
    public void setCurrentFile(final String filename) {
        if (filename.length() <= 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFileName)) return;
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCurrentFile(filename, true);
                return;
            }
            putCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        switchCurrentFile(filename, false);
    }

    /**
     * When the map is gone these accessors return defaults: an empty item, false or an empty
     * string.
     */
    public CacheItem getCacheItem(final String uri) {
        if (cacheMap != null) return cacheMap.getItem(uri);
        else return CacheItem.empty();
    }
    public boolean hasItem(final String uri) {
        if (cacheMap != null) return cacheMap.hasItem(uri);
        else return false;
    }
    public boolean isCached(final String uri) {
        if (cacheMap != null) return cacheMap.isCached(uri);
        else return false;
    }

    public String getFilePath(final String uri) {
        if (cacheMap != null) return cacheMap.getFilePath(uri);
        else return "";
    }
    public String getItemFilePath(final String uri) {
        if (cacheMap != null) return cacheMap.getItemFilePath(uri);
        else return "";
    }
    public String getCacheDirectory() {
        if (cacheMap != null) return cacheMap.getDirectory();
        else return "";
    }

    /**
     * A null name, or no pending set at all, counts as not pending.
     */
    boolean isPendingUrl(final String filename) {
        if (pendingUrls == null || filename == null) return false;
        return pendingUrls.contains(filename);
    }

    /**
     * An ArraySet is used because the pending set usually holds only a few URLs.
     */
    private void addPendingUrl(final String filename) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(filename);
    }


    /**
     * Sent when downloadFile finds a cached item whose file exists, with its source URL and path.
     */
    final void broadcastAlreadyInCache(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent only after a successful save of the file named in savingFileName.
     */
    final void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries the failing URL or file together with a readable message, for example when a delete
     * fails.
     */
    final void broadcastErrorMessage(final String file, final String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The generic error has an empty EXTRA_FILE and no message, which is how listeners can tell it
     * apart from broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a normal load of the current file, and after a merge-and-delete has merged a file
     * into the current map.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloading(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);

    }
    /**
     * Sent from the downloader receiver for local downloads, and from the updater receiver for
     * forwarded ones.
     */
    final void broadcastDownloaded(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used both by the map's deleteCallback and by deleteCachedFile after a successful background
     * delete.
     */
    final void broadcastDeleted(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }



}
