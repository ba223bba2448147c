/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a PlaylistStatus in shared preferences,
 * so other components can poll it through the static getters. A loaded or expanded playlist
 * becomes the static currentPlaylist, which a later EXPAND reads as its source and a plain SAVE
 * writes out. EXPAND and SAVE therefore need a prior successful LOAD or a setCurrentPlaylist call.
 * CANCEL is acted on at once in onStartCommand on the main thread, which is why the fields shared
 * with the worker are volatile.
 */
package com.branerix.hrbremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.branerix.hrbremix.Playlist.PlaylistExpander;
import com.branerix.hrbremix.Playlist.PlaylistLoader;
import com.branerix.hrbremix.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588244061_da0cc7b4bc_PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names and returned by getKeyPrefix; extras are built from
     * the separate EXTRA_PREFIX.
     */
    private static final String PREFKEY_PREFIX =
            "com.branerix.hrbremix.Audioplayer_1588244061_da0cc7b4bc.PlaylistManager.";
    private static final String ACTION_PREFIX = PREFKEY_PREFIX + "action.";
    private static final String ACTION_BROADCAST_PREFIX = PREFKEY_PREFIX + "broadcast.";
    static final String EXTRA_PREFIX = "com.branerix.hrbremix.PlaylistManager.extra.";

    private static final String PREFKEY_PREFS_KEY =
            "com.branerix.hrbremix.Audioplayer_1588244061_da0cc7b4bc.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * 86,400,000 ms, computed in int arithmetic, which holds it without overflow, then widened to
     * long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, kept in step with the stored copy by setStatus; the
     * broadcasts read this field to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and cleared when that CANCEL intent itself reaches the
     * worker. Requests queued ahead of it see it set: LOAD still reads the file but reports
     * CANCELLED_LOADING, EXPAND reports CANCELLED_EXPANDING without expanding, and SAVE ignores
     * it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Static so it outlives each service instance, because IntentService stops itself once its
     * queue is empty and the next request may run on a new instance.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1588244061_da0cc7b4bc_PlaylistManager() {
        super("Audioplayer_1588244061_da0cc7b4bc_PlaylistManager");
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFKEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFKEY_PREFS_KEY,
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is already updated when the
                // broadcast that follows is sent, and a receiver calling getStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; the loader is only cancelled when the service is
        // not saving, while a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread as soon as the request arrives, so the flags reach a
            // loader or expander that is busy on the worker in the middle of an earlier request.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The intent is still queued, so CANCEL also reaches onHandleIntent, where it clears the
        // flag.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename fails before any file access; broadcastError leaves
                // out the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = load(filename, maxAgeMillisecs);
                // Checked after load returns, so a cancel that arrives while the file is being
                // opened is still reported. A playlist read in that case is neither broadcast nor
                // made current.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistEvent(ACTION_BROADCAST_PLAYLIST_LOADED, playlist, filename);
                } else {
                    // The status left by load tells receivers why no playlist was loaded, for
                    // example NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
                // part way through.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource id extra comes back as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than "". A null filename
                    // passes this test and is then rejected by save with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that CANCEL and onDestroy can cancel it while
                            // expand runs; the metadata copied below carries the source playlist's
                            // details onto the expanded one.
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .toPlaylist();
                            }
                        }
                    }
                    // A cancel seen before expanding was reported above.
                    if (!cancelled && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order: status EXPANDED, AudioService notified, then the broadcast, which
                        // makes the expanded playlist current. The optional save then moves the
                        // status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistEvent(ACTION_BROADCAST_PLAYLIST_EXPANDED,
                                expandedPlaylist, null);
                        if (saveAfterExpanding) {
                            save(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null current playlist or a missing filename ends in
                // ERROR_SAVING through save's own check.
                save(currentPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand; the requests queued before it are done
                cancelled = false;
            }
        }
    }

    /**
     * Returns the playlist only when the file opens and passes the age check; otherwise it returns
     * null with the reason left in status. A cancelled open leaves the status unchanged, and LOAD
     * then reports CANCELLED_LOADING.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is opened, so time spent opening does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // canceled or error occurred
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - loader.timestamp;
                // With the default 86,400,000 ms and a timestamp 90,000,000 ms before now, age
                // exceeds the limit and the result is STALE with null. A negative age, from a
                // timestamp ahead of the clock, is also stale. A max age of 0 or less turns the
                // check off, and loadIntent passes 0.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void save(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field, where a CANCEL from onStartCommand can reach it; onDestroy
        // leaves it alone while the status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistEvent(String action, Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A playlist becomes current only when its load or expand event is sent. A null playlist
        // returns above and leaves the current one unchanged.
        currentPlaylist = playlist;
        // expanded playlists are broadcast without a filename
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers whether the file was missing, stale or unreadable.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which step failed, for example ERROR_SAVING versus
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds a LOAD request addressed to this service. Its max age of 0 turns off the staleness
     * check, so any file that opens is accepted.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588244061_da0cc7b4bc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getKeyPrefix() {
        return PREFKEY_PREFIX;
    }

    /* package */    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the stored copy, so it works from any context without a running service; it
        // returns UNKNOWN when nothing has been stored. valueOf relies on the stored text being a
        // constant name, as written by putStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFKEY_PREFS_KEY,
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFKEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFKEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /* package */    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status, not the instance field, because they are static
        // and no service instance may exist.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /* package */    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
