/*
 * Runs playlist work on a background worker thread, driven by four actions: load a saved playlist
 * file, expand the loaded playlist from string-array resources, save it, or cancel. Each step
 * records a status both in the volatile field and in private shared preferences, so the static
 * helpers can read it from other components without binding to the service. Results go out as
 * local broadcasts carrying the file name, playlist id or status name. A static field holds the
 * last loaded or expanded playlist, which EXPAND and SAVE act on, so a successful LOAD or a call
 * to setLoadedPlaylist must come first. CANCEL is seen in onStartCommand on the main thread before
 * its queued turn, where it flags cancellation, stops the current loader and expander, and stops
 * the service.
 */
package com.branerix.hrbremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601562793_bb58ac08d6_PlaylistManager extends IntentService {

    /**
     * Also used as the shared preferences file name, so status keys live in a file named after the
     * action prefix.
     */
    private static final String ACTION_PREFIX =
            "com.branerix.hrbremix.Audioplayer_1601562793_bb58ac08d6.PlaylistManager";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    /**
     * Extra keys use a different prefix from actions and broadcasts, so both must be matched
     * exactly by receivers and senders.
     */
    private static final String EXTRA_PREFIX = "com.branerix.hrbremix.PlaylistManager";

    private static final String
            ACTION_LOAD = ACTION_PREFIX + ".action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + ".action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL",

    PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED",
            PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED",
            PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED",
            PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED",
            ERROR = BROADCAST_PREFIX + ".ERROR",

    EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; it is set only by a successful load or
     * expand, or by setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL in onStartCommand and cleared when the CANCEL intent
     * reaches onHandleIntent, so requests handled between the two see it as true.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1601562793_bb58ac08d6_PlaylistManager() {
        super("Audioplayer_1601562793_bb58ac08d6_PlaylistManager");
    }

    /**
     * A max age of 0 accepts a saved file of any age, overriding the one-day default used when the
     * extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1601562793_bb58ac08d6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(pref.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The field serves this instance and the broadcasts, while the persisted copy serves
     * readStatus; commit writes synchronously, so a status check right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * The trailing dot lets callers test an action string with startsWith against every action
     * this service handles.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Returns null when the load was cancelled, failed, stale, not found or hit an I/O error; each
     * of the last four sets its own status. Age is measured from the moment before open. For
     * example, with a max age of 86,400,000 and a timestamp 7,200,000 ms earlier, the file is
     * read. A timestamp in the future gives a negative age and counts as stale unless the max age
     * is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark the running load as cancelled
        // from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before open so the time spent reading the file does not count toward
                // the age.
                long timeBeforeLoading = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled load that did not fail sets no status here; onHandleIntent detects
                // the cancel and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMillisecs = timeBeforeLoading - loader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillisecs <= 0 || ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the PLAYLIST_LOADED broadcast that
                        // onHandleIntent sends afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException handler, since FileNotFoundException is a subclass
                // and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an ERROR broadcast;
     * otherwise moves SAVING to SAVED with PLAYLIST_SAVED, or to ERROR_SAVING with ERROR when
     * writing throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field; because status is SAVING at this point, onDestroy leaves this
        // loader running instead of marking it cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this to
     * report the right reason; filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks until written, which keeps the persisted status in step with the
                // field on the worker thread.
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These checks read only the persisted status, so they reflect the last status written,
     * including one left by an earlier service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING == readStatus(ctx);
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // Expanding counts as loading, so callers waiting for a usable playlist also wait for
        // expansion.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isBusy(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // Loading alone is not busy; only saving and expanding are.
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any onHandleIntent, so every broadcast method
        // can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; only a load still running or pending is marked
        // cancelled.
        if (PlaylistStatus.SAVING != status && null != loader && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Persisted before the extras are checked, so isLoading is true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // An empty or missing name is reported as ERROR_LOADING without touching the file
            // system.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel from any of the three sources (flag, loader or expander) overrides the
                // status loadPlaylist set with CANCELLED_LOADING.
                if (cancelled || (null != loader && loader.isCancelled())
                        || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored statically so a later EXPAND or SAVE works on this playlist.
                        loadedPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bcastIntent);
                    }
                } else {
                    // The status extra carries what loadPlaylist set, STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist already loaded; without one the request ends with
            // ERROR_EXPANDING.
            Playlist playlistToExpand = getLoadedPlaylist();
            if (null == playlistToExpand) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before expansion so the error broadcasts below name the playlist that was
            // being expanded.
            String playlistId = playlistToExpand.id;

            Playlist playlist = null;
            // An absent extra yields id 0, which is never a valid resource id, so getStringArray
            // cannot resolve it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name disables saving, but a null name passes this test, for example with
            // the flag true, and then savePlaylist reports ERROR_SAVING.
            final boolean shouldBeSaved = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before this request is reported without reading any resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
            } else {
                Resources res = getResources();
                if (res != null) {
                    // Kept in a field so CANCEL can stop it mid-expansion; the artist, artwork,
                    // album and genre are copied from the loaded playlist.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (null != expander) {
                        String[] files = res.getStringArray(filesResId);

                        String[] titles = res.getStringArray(titlesResId);

                        String[] descriptions = res.getStringArray(descResId);

                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.artist = playlistToExpand.artist;
                        expander.artwork = playlistToExpand.artwork;
                        expander.album = playlistToExpand.album;
                        expander.genre = playlistToExpand.genre;
                        playlist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .toPlaylist();
                    }
                }
            }

            // A cancel seen before expanding was reported above.
            if (!cancelled && null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // Order matters: status, then AudioService, then the broadcast, then the optional
                // save, which replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the static playlist with the expanded one, so a later SAVE writes
                    // the expanded tracks.
                    loadedPlaylist = playlist;
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(bcastIntent);
                }

                if (shouldBeSaved) {
                    savePlaylist(playlist, filename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist has been loaded or
            // the name is null or empty.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand; the requests queued before it are done
            cancelled = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass call queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
}
