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

/**
 * This class encapsulates methods for loading, expanding and saving a playlist so that they can be
 * executed asynchronously in a service.
 * <br><br>
 * Use this class to load and expand a playlist so that the user is able to do something else,
 * or does not have to wait for the task to be completed.
 *
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audioplayer_1588244057_9d261f8404_PlaylistManager extends IntentService {

    /**
     * The characters by which an Intent's action should start,
     * so that it could be identified as an action recognised by the
     * PlaylistManager service.
     */
    private static final String ACTION_PREFIX = "com.branerix.hrbremix.Audioplayer_1588244057_9d261f8404.PlaylistManager.";

    /** The name of the file which stores PlaylistManager's preferences. */
    private static final String KEY = "com.branerix.hrbremix.Audioplayer_1588244057_9d261f8404.PlaylistManager";
    /** The key used to store this PlaylistManager service's status as a string in its own shared preferences. */
    private static final String STATUS_KEY = "STATUS";
    /**
     * The action for loading a playlist from a file.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * The action for saving a playlist to a file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * The action for cancelling an ongoing activity.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The action for expanding a playlist that is currently loaded.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * The extra holding the name of the file a playlist is loaded from or saved to.
     */
    private static final String EXTRA_FILENAME =
            "com.branerix.hrbremix.PlaylistManager.extra.FILENAME";
    /**
     * The extra holding the maximum age of a loaded playlist; an older one is considered stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.branerix.hrbremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The extra holding the id of a playlist.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.branerix.hrbremix.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The extra needed to pass to the PlaylistManager the integer corresponding to a string-array
     * resource which holds the file names of the files to be added into an expanded playlist.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.branerix.hrbremix.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The extra needed to pass to the PlaylistManager the integer corresponding to a string-array
     * resource which holds the titles of the AudioItems to be added into an expanded playlist.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.branerix.hrbremix.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The extra needed to pass to the PlaylistManager the integer corresponding to a string-array
     * resource which holds the descriptions of the AudioItems to be added into an expanded
     * playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.branerix.hrbremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * The extra needed to pass to the PlaylistManager the integer corresponding to a string-array
     * resource which holds the track types of the AudioItems to be added into an expanded playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.branerix.hrbremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** The extra needed to know whether the PlaylistManager is expected to save a newly expanded playlist to a file. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.branerix.hrbremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** The extra needed to know what the PlaylistManager's status is. */
    private static final String EXTRA_STATUS =
            "com.branerix.hrbremix.PlaylistManager.extra.STATUS";
    /**
     * The prefix of the actions of the Intents broadcast by the PlaylistManager service.
     */
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    /**
     * Sent only after a load that returned a fresh playlist; it carries the file name and the id
     * of the playlist just stored as currentPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist (stale, not found, read error or loader error);
     * EXTRA_STATUS tells the receiver which case it was.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * The action of the Intent to broadcast after the playlist has been saved by this service.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Carries only the id of the expanded playlist, which has already replaced currentPlaylist
     * when this is sent.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent on every failure or cancellation; it always holds the status name and holds the file
     * name or playlist id only when they are known.
     */
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    /**
     * Status changes go through setStatus, because the static query methods read the persisted
     * copy rather than this field.
     */
    private volatile PlaylistStatus status;
    /**
     * The PlaylistLoader that is currently loading or has just loaded (cancelled or completed) from
     * a file.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The PlaylistExpander that is currently expanding or has just expanded (cancelled or completed)
     * the current playlist.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Flag that says whether the service was cancelled or not.
     */
    private volatile boolean cancelled;
    /**
     * The local broadcast manager that sends the results of this service.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The current playlist is managed by this service.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates a new PlaylistManager.
     */
    public Audioplayer_1588244057_9d261f8404_PlaylistManager() {

        // Call the super constructor and give the service a name for debugging purposes
        super(Audioplayer_1588244057_9d261f8404_PlaylistManager.class.getSimpleName());

        // Initialise the status
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an Intent to load a playlist from a file.<br>
     * A maximum age of 0 makes the playlist be loaded whatever its age.
     * */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent;

        // The max age of 0 replaces the one-day default that onHandleIntent applies when the extra
        // is absent, so any age is accepted.
        intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588244057_9d261f8404_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /** A helper method to load the playlist from a file. */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        long age;
        Playlist playlist;

        playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading; after a successful load the file's timestamp
                // is subtracted, e.g. now 1,000,000 and timestamp 900,000 give an age of 100,000
                // ms.
                age = System.currentTimeMillis();

                loader.open(this, filename);

                // If the load was cancelled inside the loader, the status is left as it was; a
                // failed load sets ERROR_LOADING. Either way null is returned.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    age -= loader.timestamp;

                    // A negative age (timestamp later than the clock) also counts as stale, but
                    // only if a positive max age was given; 0 or less accepts any age.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                        // the playlist we've loaded from the file is not fresh enough
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller publishes the playlist as
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets callers without a service instance query the persisted status; a status written by an
     * earlier run remains until overwritten, and UNKNOWN is returned when nothing is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        SharedPreferences preferences;
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;

        preferences = context.getSharedPreferences(
                KEY,
                Context.MODE_PRIVATE);
        // Are there any preferences to retrieve the key from?
        if ((preferences != null) && preferences.contains(STATUS_KEY))
        {
            // valueOf throws IllegalArgumentException if the stored string does not name a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // The field is static, so it is shared by all service instances and by callers in the same
        // process.
        currentPlaylist = playlist;
    }

    /**
     * Tries to save a playlist to a file.<br>
     * If the playlist or the file name is missing, or saving fails, the status becomes
     * ERROR_SAVING and an error is broadcast.
     * */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null and empty file names are both rejected; with a null name the error broadcast has no
        // file name extra.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Create a loader where to pass the playlist to be serialised
            loader = new Playlist.PlaylistLoader(playlist);
            // The save reuses the loader field; onDestroy leaves the loader alone while the status
            // is SAVING, so the write can finish.
            if (loader != null)
            {
                try {
                    loader.save(this, filename);
                    // SAVED is set before the broadcast, so receivers reading the stored status
                    // see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /** A helper method for setting the new status of this service AND recording it in the shared preferences. */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first, so a broadcast built right after setStatus reports the new
        // status.
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    /**
     * Indicate that the playlist has been saved.
     * @param filename The filename to which the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Send a local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Store the status in this service's SharedPreferences.
     * @param key The preference key under which the status is stored.
     * @param status The status of this service.
     */
    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences.Editor preferenceEditor;
        SharedPreferences preferences;

        preferences = getSharedPreferences(
                KEY,
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            preferenceEditor = preferences.edit();
            if (preferenceEditor != null)
            {
                preferenceEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                preferenceEditor.commit();
            }
        }
    }

    private void broadcastError(String filename , String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Pass on some extra information so the receiver can identify what went wrong.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Send a local broadcast
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;

        status = readStatus(context);

        // Both checks read the persisted status, so they also work from components that have no
        // reference to this service.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;

        status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /*
       The lifecycle
    */

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // This is a local broadcast manager, not a system wide one
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called before the service is destroyed.
     */
    @Override
    public void onDestroy() {

        // The loader is cancelled only if it is not saving; the expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                    // Cancel the loader, unless we're just in the middle of saving the playlist to its file
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();

        super.onDestroy();
    }

    /*
      The service's job.
    */

    /**
     * Handles the action to be done.
     * */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist;
        Resources resources;
        String action, filename, playlistId;
        String[] files, titles, descriptions, trackTypes;
        long maxAgeMillisecs;
        boolean savePlaylist;
        int origFileListResId, titleListResId, descriptionListResId, trackTypeListResId;
        Intent broadcast;
        Playlist origPlaylist;

        if (intent != null) {
            // Gets data from the incoming Intent
            action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any extra is read, so isLoadingOrExpanding is true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // By default a playlist older than a day is stale
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // This may take a while
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load returns: a CANCEL that arrives during loadPlaylist
                    // discards even a fully loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null playlist leaves the status loadPlaylist set (STALE, NOT_FOUND or
                        // ERROR_LOADING), and that value is what goes into EXTRA_STATUS.
                        if (playlist != null)
                        {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only here and after a successful
                            // expansion, never by a failed or stale load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else {
                if (ACTION_EXPAND.equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Expansion works on the current in-memory playlist, not on a file; with none
                    // loaded it fails with ERROR_EXPANDING and no playlist id.
                    origPlaylist = currentPlaylist;

                    if (origPlaylist != null) {
                        // Extract extra information from the Intent
                        playlistId = origPlaylist.id;
                        // A missing extra gives 0, and Resources.getStringArray throws
                        // Resources.NotFoundException for an id that names no string array.
                        origFileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null file name passes this test; savePlaylist then rejects it with
                        // ERROR_SAVING.
                        savePlaylist = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // A CANCEL received earlier by this service instance skips the expansion
                        // entirely.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, origPlaylist.id);
                            playlist = null;
                        }
                        else {
                            if (origPlaylist == null)
                                playlist = null;
                            else {
                                resources = getResources();
                                if (resources == null)
                                    playlist = null;
                                else {
                                    // The expander is kept in a field so that onStartCommand and
                                    // onDestroy can cancel it while it builds.
                                    expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                                    if (expander != null) {
                                        files = resources.getStringArray(origFileListResId);
                                        titles = resources.getStringArray(titleListResId);
                                        descriptions = resources.getStringArray(descriptionListResId);
                                        trackTypes = resources.getStringArray(trackTypeListResId);

                                        // Carry over the properties of the original playlist
                                        expander.artist = origPlaylist.artist;
                                        expander.album = origPlaylist.album;
                                        expander.genre = origPlaylist.genre;
                                        expander.artwork = origPlaylist.artwork;

                                        // Add the new items and build the expanded playlist
                                        playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                    }
                                    else {
                                        playlist = null;
                                    }
                                }
                            }
                        }

                        // A cancellation seen after building wins over a built playlist; one seen
                        // before building was reported above.
                        if (!cancelled && (expander != null) && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else {
                            if (playlist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // Hand the expanded playlist to the AudioService
                                AudioService.onPlaylistExpanded(playlist);
                                if (playlist != null)
                                {
                                    broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = playlist;
                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                }

                                // The save runs after the EXPANDED broadcast, so the status moves
                                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                if (savePlaylist)
                                {
                                    savePlaylist(playlist, filename);
                                }
                            }
                            else if (!cancelled) {
                                // Reached when getResources returned null or build produced no
                                // playlist.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else {
                    if (ACTION_SAVE.equals(action))
                    {
                        // savePlaylist sets SAVING again; with no current playlist it ends in
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                    else if (ACTION_CANCEL.equals(action))
                    {
                        // Cancelling is handled in onStartCommand(); the requests queued before
                        // it are done.
                        cancelled = false;
                    }
                }
            }
        }
    }

    /*
       Utility
     */

    /**
     * Starting the service with the action CANCEL
     * cancels the load/expand operation that is in progress and stops the service.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId)
    {
        if (startIntent != null)
        {
            // This runs on the main thread while onHandleIntent runs on the worker thread, which
            // is why the shared flags are volatile; CANCEL acts here at once instead of waiting in
            // the queue.
            if (ACTION_CANCEL.equals(startIntent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // stopSelf with no start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on, so it also reaches onHandleIntent, which clears
        // the flag.
        return super.onStartCommand(startIntent, flags, startId);
    }
}
