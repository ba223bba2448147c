/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Load, expand and save record every
 * state change as a PlaylistStatus, both in a volatile field and in private SharedPreferences
 * under "STATUS", so the static status queries work from any ContextWrapper without this instance.
 * A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read,
 * so a LOAD or setCurrentPlaylist has to come first. Cancel works out of band: onStartCommand
 * marks the running loader and expander cancelled before the CANCEL intent is queued behind
 * earlier requests.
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

public class Audioplayer_1588244061_8e562f89b5_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; the constants from ACTION_PLAYLIST_LOADED on are
     * the replies sent through LocalBroadcastManager.
     */
    private static final String ACTION_LOAD =
            "com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by requests and replies; EXTRA_STATUS carries PlaylistStatus.name(), which
     * a receiver can turn back with valueOf.
     */
    private static final String EXTRA_FILENAME = "com.example.musicplayer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.musicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.musicplayer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.musicplayer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.musicplayer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.musicplayer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.musicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.musicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.musicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // default maximum age of a loaded playlist: one day
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * These are written on the worker thread and read on the main thread by onStartCommand and
     * onDestroy, hence volatile; playlistFile holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set true by onStartCommand when CANCEL arrives and false again when the queued CANCEL intent
     * is handled, so requests queued before it see the flag.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the NOT_LOADED reply put this field into EXTRA_STATUS, so setStatus must
     * run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    public Audioplayer_1588244061_8e562f89b5_PlaylistManager() {
        super("Audioplayer_1588244061_8e562f89b5_PlaylistManager");
    }

    /**
     * A max age of 0 accepts a saved playlist of any age; a LOAD intent without this extra falls
     * back to the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588244061_8e562f89b5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * commit() writes synchronously rather than in the background like apply().
     */
    private void putStatus(String key, PlaylistStatus savedStatus) {
        SharedPreferences prefs =
                getSharedPreferences("com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsE = prefs.edit();
            if (prefsE != null) {
                prefsE.putString(key, savedStatus.name());
                prefsE.commit();
            }
        }
    }

    /**
     * Keeps the field used by broadcasts and the stored copy used by the static queries in step.
     */
    private void setStatus(PlaylistStatus savedStatus) {
        status = savedStatus;
        putStatus("STATUS", savedStatus);
    }

    /**
     * These queries read the stored status, not the field, so they answer even when no service
     * instance exists and then report the last state written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return status(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = status(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = status(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
     * for a string that is not a constant name.
     */
    static PlaylistStatus status(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String savedStatusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatusString);
        }
        return status;
    }

    /**
     * Every action constant above starts with this prefix followed by "action." or "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.example.musicplayer.Audioplayer_1588244061_8e562f89b5.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they rely on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any load or expansion that is still running
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status, while the loader is left alone during
        // SAVING so a save in progress is not cut off.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Status becomes LOADING first and then whatever loadPlaylist sets; a null or empty
            // filename goes straight to ERROR_LOADING and an ERROR broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load returns: the cancel flag, a cancelled loader, or a
                    // cancelled expander left from an earlier expand in this instance turns the
                    // result into CANCELLED_LOADING, even though loadPlaylist may already have
                    // handed a fresh playlist to AudioService.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null result sends NOT_LOADED with the status loadPlaylist left, such
                        // as STALE, NOT_FOUND or ERROR_LOADING.
                        if (loadedPlaylist != null)
                            broadcastLoaded(filename, loadedPlaylist);
                        else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding;
                Playlist expandedPlaylist = null;

                // A local snapshot, so a later setCurrentPlaylist cannot change the playlist being
                // expanded; with none set, ERROR_EXPANDING is broadcast without an id and the
                // request ends.
                Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String initialPlaylistId = initialPlaylist.id;

                // A missing extra gives id 0, for which Resources.getStringArray throws
                // Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than ""; a null filename passes this
                // test and is then turned into ERROR_SAVING by savePlaylist.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this request started is reported at once and no
                // expander is built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                }
                else if (initialPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander is stored in the field before expand runs, so
                        // onStartCommand or onDestroy can cancel it midway; it copies the id,
                        // name, artist, album, genre and artwork of the initial playlist.
                        playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            playlistExpander.artist = initialPlaylist.artist;
                            playlistExpander.album = initialPlaylist.album;
                            playlistExpander.genre = initialPlaylist.genre;
                            playlistExpander.artwork = initialPlaylist.artwork;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // A cancel takes precedence even when a playlist was built. One seen before
                // expanding was reported above.
                if (!cancelled && playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                }
                else if (expandedPlaylist != null) {

                    // EXPANDED is set before AudioService and receivers are told, so status
                    // queries made from their handlers already see it.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist. currentPlaylist switches to
                    // it in broadcastExpanded.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastExpanded(expandedPlaylist);
                    // The save runs in this same request, moving status on from EXPANDED to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else if (!cancelled) {
                    // Reached when no playlist was built and no cancel was seen, for example when
                    // getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever the last load or expand left in currentPlaylist; if there
                // is none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand; the requests queued before it are done
                cancelled = false;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running. The CANCEL intent is still queued by super, and onHandleIntent clears cancelled
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // The loader gets its state set directly while the expander gets cancel();
            // onHandleIntent checks both after its load or expand call returns.
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input reports ERROR_SAVING with the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile lets onDestroy see this loader; because status is SAVING it
            // leaves it running.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns the playlist only when the file opened without cancel or failure and its age fits;
     * otherwise returns null and leaves STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
     * open was cancelled, which onHandleIntent then turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // With the one-day default of 86400000, a file stamped two hours ago gives age
                    // 7200000 and is FRESH, one stamped 25 hours ago gives 90000000 and is STALE,
                    // and a future timestamp gives a negative age and is STALE unless the max age
                    // is 0 or less.
                    long age = currentTimeMillis - playlistFile.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        loadedPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent's cancellation check
                        // and before broadcastLoaded sets currentPlaylist.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to map to NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
            // sees the loaded playlist.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same as for loading: currentPlaylist switches to the expanded playlist before receivers
        // are told.
        currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status extra is always present, while filename and playlist id are added only when
     * non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
