/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps a volatile copy and writes the status name to shared preferences, so the static helpers
 * isLoading, isBusy and isExpanding can read it from any context. The static currentPlaylist is
 * set when a load or expansion is broadcast, and expand and save requests read it as their input.
 * Cancel requests act in onStartCommand on the main thread: they mark the live loader or expander
 * cancelled before the worker checks them.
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

public class AudioPlayerPlaylistManager extends IntentService {
    /**
     * Each action and broadcast name is getPrefix() followed by a suffix. For example,
     * ACTION_LOAD_PLAYLIST is the prefix plus "action.LOAD", so receivers must match the full
     * string.
     */
    public static final String ACTION_LOAD_PLAYLIST = AudioPlayerPlaylistManager.getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = AudioPlayerPlaylistManager.getPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL_PLAYLIST_LOAD = AudioPlayerPlaylistManager.getPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE_PLAYLIST = AudioPlayerPlaylistManager.getPrefix() + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = AudioPlayerPlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = AudioPlayerPlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = AudioPlayerPlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = AudioPlayerPlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = AudioPlayerPlaylistManager.getPrefix() + "broadcast.ERROR";
    /**
     * Preferences file and key under which setStatus stores the status enum name, and from which
     * readStatus parses it back.
     */
    protected static final String PREFS = "com.example.musicapp.Audioplayer_1588244061_fc262ed514.PlaylistManager";
    protected static final String KEY_STATUS = "STATUS";
    protected static final String EXTRA_FILENAME = "com.example.musicapp.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = "com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RESOURCE_ID = "com.example.musicapp.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RESOURCE_ID = "com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_FILE_FLAG = "com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_STATUS = "com.example.musicapp.PlaylistManager.extra.STATUS";
    /**
     * Shared across service instances and static callers. broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory mirror of the persisted status. broadcastError and broadcastPlaylistNotLoaded copy
     * its name into EXTRA_STATUS, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each expand request and kept afterwards, so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the loader of the latest load or save. onDestroy checks status to tell which of the
     * two it is.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Volatile because onStartCommand writes it on the main thread and the worker thread reads it.
     * Once set, it stays set until the queued cancel intent itself is handled.
     */
    private volatile boolean cancelled;

    public AudioPlayerPlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audioplayer_1588244061_fc262ed514_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
     * would fall back to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, AudioPlayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Don't load files if playlist older than a certain age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // playlist will never expire
        return intent;
    }

    /**
     * Returns null unless the file opens, is neither cancelled nor failed, and passes the age
     * check. Each null outcome sets its own status, except a cancelled open, which leaves the
     * caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field before open so a cancel arriving on the main thread can mark this
        // loader cancelled while it reads.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before opening, so age is measured against the moment the load
                // began.
                long current_time = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = current_time - playlistLoader.timestamp;
                    // With maxAge 0 any age passes. With maxAge 86400000, a file stamped 1000 ms
                    // earlier gives age 1000 and loads, while a timestamp in the future gives a
                    // negative age and is STALE.
                    if (!(maxAge > 0) || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the loaded
                        // playlist and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    /**
     * Returns UNKNOWN when the preferences or the key are absent. A stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                String statusString = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    public static String getPrefix() {
        return "com.example.musicapp.Audioplayer_1588244061_fc262ed514.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving entirely and ends in ERROR_SAVING
     * with an error broadcast. SAVED and the saved broadcast happen only when save returns without
     * an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the playlistLoader field, which is why onDestroy leaves the loader
            // alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before persisting, so a broadcast built right after carries the same
     * status that the static readers see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the enum name, the form readStatus turns back into a constant with valueOf. commit
     * writes synchronously on the calling worker thread.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status always goes in the intent. The filename and the playlist id are added
     * only when non-null, so expand errors carry an id and load errors a filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING and EXPANDING both count as loading, and EXPANDING also counts as busy.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast method uses it
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING so an in-progress save loader is not marked cancelled. Only a
        // pending or running load is stopped.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancel loading
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();  // cancel expanding
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status is set to LOADING first, so isLoading is true for the whole request,
            // including the missing-filename path.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies when the extra is absent: 86400000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);  // disabled if zero
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancel signals makes the outcome CANCELLED_LOADING: the flag
                    // set by onStartCommand, the loader's own state, or a cancelled expander still
                    // held from an earlier expand request.
                    if (!cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled())
                            && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist, so a later change to currentPlaylist
                // does not affect this request.
                Playlist playlistOrig = currentPlaylist;
                Playlist playlistExpanded = null;
                if (playlistOrig != null) {
                    final String origPlaylistId = playlistOrig.id;
                    // Missing extras default to 0. The four arrays are passed to expand in this
                    // order: files, titles, descriptions, track types.
                    final int[] resourceIds = new int[]{
                            intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0),
                            intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0),
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0),
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0)
                    };
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so with the flag set
                    // saveFile is true, and savePlaylist then reports ERROR_SAVING for the null
                    // name.
                    final boolean saveFile = !("".equals(saveFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_FILE_FLAG, false);
                    // A cancel that arrived before this request is reported at once, and no
                    // expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistOrig.id);
                    } else if (playlistOrig != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts with the original playlist's id, name, album,
                            // artwork, artist and genre, and expand fills in the tracks from the
                            // four arrays.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlistOrig.id, playlistOrig.name);
                            if (this.playlistExpander != null) {
                                this.playlistExpander.album = playlistOrig.album;
                                this.playlistExpander.artwork = playlistOrig.artwork;
                                this.playlistExpander.artist = playlistOrig.artist;
                                this.playlistExpander.genre = playlistOrig.genre;
                            }
                            if (this.playlistExpander != null) {
                                playlistExpanded = this.playlistExpander.expand(
                                        resources.getStringArray(resourceIds[0]),
                                        resources.getStringArray(resourceIds[1]),
                                        resources.getStringArray(resourceIds[2]),
                                        resources.getStringArray(resourceIds[3])
                                ).toPlaylist();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if it returned a playlist. A cancel that came first was reported above.
                    if (!cancelled && this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which the broadcast below
                        // then makes current.
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        broadcastPlaylistExpanded(playlistExpanded);
                        // Saving happens only after the expanded broadcast, so receivers learn of
                        // the expansion even if the save then fails.
                        if (saveFile) {
                            savePlaylist(playlistExpanded, saveFilename);
                        }
                     } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds right now. savePlaylist sets SAVING again
                // and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFilename);
            } else if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action)) {
                // cancelling is handled in onStartCommand; the requests queued before it are done
                cancelled = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action)) {
                cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf(); // terminating now
            }
        }
        // The cancel intent is still passed on and queued, and it clears the flag once it reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the send, so a receiver that calls getCurrentPlaylist
            // gets the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why no playlist came back: STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before the broadcast goes
            // out.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
