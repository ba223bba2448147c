/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome by local broadcast. A LOAD fills the static
 * currentPlaylist. EXPAND and SAVE read that field, so a LOAD or setCurrentPlaylist must come
 * first. Every step records a PlaylistStatus through setStatus, which keeps the in-memory field
 * and a SharedPreferences copy in step, so the static helpers can read progress without an
 * instance. A CANCEL intent is acted on at once in onStartCommand on the main thread, and the
 * worker checks the volatile flags it sets.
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

/**
 * This class handles loading, expanding and saving playlists.
 * 
 * Requests are queued to this IntentService, which does the work asynchronously
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1588244059_0bb6280295_PlaylistManager extends IntentService {
	
    /**
     * The action strings get their prefix from getActionPrefix, which returns a literal, so
     * calling it in a static initializer is fine. onHandleIntent compares incoming actions against
     * exactly these values.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
    /**
     * Outgoing broadcast actions. Receivers tell them apart by action, and error and not-loaded
     * broadcasts carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    private static final String PREFS_NAME = "com.example.audioapp.Audioplayer_1588244059_0bb6280295.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name(), and getStatus turns it
     * back with valueOf.
     */
    private static final String STATUS = "STATUS";    // SharedPrefs key
    
    private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Used only when a LOAD intent has no max-age extra. createLoadIntent always supplies 0, which
     * turns off the age check.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;    // 1 day
    
    /**
     * Static, so it is shared by every instance and outlives the service. LOAD and a finished
     * EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The in-memory status, read by the broadcast code. Other components should use getStatus,
     * which reads the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Kept in fields so onStartCommand and onDestroy, running on the main thread, can mark a
     * worker-thread load, save or expansion as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from the main thread in onStartCommand and cleared when the queued CANCEL intent is
     * handled, so only the loads and expands queued before it report as cancelled.
     */
    private volatile boolean cancelled;
    
    
    public Audioplayer_1588244059_0bb6280295_PlaylistManager() {
        super("Audioplayer_1588244059_0bb6280295_PlaylistManager");
    }
    
    
    /**
     * Build an intent to load a playlist with provided file name.
     * 
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// The explicit component class makes the intent reach this service, and the action picks
    	// the LOAD branch in onHandleIntent.
    	Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1588244059_0bb6280295_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // ignore age of loaded playlist
        return result;
    }
        
    
    /**
     * Load a playlist.
     * 
     * Note: this method changes the state.
     * 
     * @param filename
     * @param maxAgeMillis
     * @return loaded playlist, or null if loader returned an error or was interrupted
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Stays null on every path except a fresh load, so the caller treats null as not loaded
    	// and reads the reason from status.
    	Playlist result = null;
    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null) {
	    	try {
	    		// Taken before open so the age is measured from when this request started, not
	    		// from when reading ended.
	    		long timeStarted = System.currentTimeMillis();

	    		this.loader.open(this, filename);
                
		        // A cancelled load leaves status unchanged here. onHandleIntent then sees
		        // loader.isCancelled and reports CANCELLED_LOADING.
		        if (this.loader.isCancelled() || this.loader.hasFailed()) {
		        	// The load ended because it was interrupted or because of an error, so just return the empty result.
		        	if (this.loader.hasFailed()) {
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        	}
		        } else {
		        	// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
		        	// timeStarted, the age 90000000 is greater than the limit, so the result is
		        	// STALE. A timestamp later than timeStarted gives a negative age and is also
		        	// STALE. A maxAgeMillis of 0 or less accepts any age.
		        	long playlistAge = timeStarted - this.loader.timestamp;
		        	if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
		        		// playlist exists, but is too old
		        		setStatus(PlaylistStatus.STALE);
		        	} else {
		        		result = this.loader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		
		        		// AudioService hears about the playlist before the LOADED broadcast is
		        		// sent from onHandleIntent.
		        		AudioService.onPlaylistLoaded(result);
		        	}
		        }	
	    	} catch (FileNotFoundException fnfe) {
	    		// This catch must stay before IOException, because FileNotFoundException is a
	    		// subclass and would otherwise be reported as ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    		
	    	} catch (IOException ioe) {
	    		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
        
        return result;
    }
    
    
    /**
     * Return status of PlaylistService from Preferences.
     * 
     * This is not necessarily the in-memory status of this PlaylistManager instance.
     * 
     * @param context
     * @return
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// Returns UNKNOWN when the key has never been written, for example before any intent has
    	// been handled.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sp != null && sp.contains(STATUS)) {
    		result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    
    /**
     * Public and static, so other components can build the same action names to send requests or
     * register receivers.
     */
    public static String getActionPrefix() {
    	return "com.example.audioapp.Audioplayer_1588244059_0bb6280295.PlaylistManager.";
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    
    /**
     * Saves the playlist.
     * 
     * Note: this method changes the state.
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, such as a SAVE before any LOAD, or a null or empty filename, is
    	// rejected before status becomes SAVING.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	// The loader is built around the playlist to be written and also stored in the field.
    	// onDestroy leaves it alone while status is SAVING.
    	this.loader = new Playlist.PlaylistLoader(playlist);
    	if (this.loader == null) {
    		return;
    	}
    	try {
    		this.loader.save(this, filename);
    		// SAVED is recorded before the broadcast, so a receiver that calls getStatus already
    		// sees it.
    		setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
    	} catch (IOException ioe) {
    		ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    
    /**
     * Saves the current status as a shared preference, so it will persist across app restarts.
     * 
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is updated first because broadcastError and the not-loaded broadcast read
    	// this.status, not the preference.
    	this.status = status;
    	saveStatus(STATUS, status);
    }
    
    
    /**
     * Broadcast that the playlist was saved.
     * 
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }
    
    
    /**
     * Save the given status as a shared preference, so it will persist across app restarts.  Doesn't check key.
     * 
     * @param key     key to use to reference the property
     * @param status  value to store
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit writes synchronously. Since it runs on the worker thread, the preference is up to
        // date before the next broadcast.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
        		spEditor.putString(key, status.name());
        		spEditor.commit();
            }
        }        	
    }
    
    
    /**
     * Broadcast that an error occurred.  Includes the status, and the filename/playlist ID if they are given.
     * 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, so callers must call setStatus before calling
        // this.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
    
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this manager, so no intent is handled before onCreate
        // has set it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


	@Override
	public void onDestroy() {
		// A save also uses the loader field, but the SAVING check keeps a save in progress from
		// being flagged as cancelled during shutdown.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set and persisted before the filename is checked, so a bad request
            	// briefly reads as loading and then as ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel can arrive while loadPlaylist runs. Checking here, after the load,
                // means even a finished load is reported as CANCELLED_LOADING and never becomes
                // currentPlaylist.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                		|| (this.expander != null && this.expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // This covers STALE, NOT_FOUND and ERROR_LOADING, which receivers tell apart by
                // EXTRA_STATUS.
                if (playlist == null) {
            		Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
            	} else {
            		if (playlist != null) {
	            		Intent localIntent = new Intent();
	                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// currentPlaylist changes only after a successful, uncancelled load, and
	            		// before the broadcast, so receivers can read it at once.
	            		currentPlaylist = playlist;
		                localIntent.putExtra(EXTRA_FILENAME, filename);
		                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(localIntent);
            		}
                }
            	return;
            }
            
            if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND works on whatever LOAD or setCurrentPlaylist left in the static field.
            	Playlist playlist = currentPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
            	
                // Each id must name a string-array resource. When an extra is missing it defaults
                // to 0, and getStringArray throws Resources.NotFoundException for that id.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns saving off here. A missing filename still lets saving
                // go ahead, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
            	Playlist expandedPlaylist = null;
                
                // The flag is set by a CANCEL that was queued behind this intent and has not been
                // handled yet, so the expansion is skipped.
                if (this.cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	
                } else if (playlist != null) {
                	Resources res = getResources();
                	if (res != null) {
                		// The expander starts with the id and name of the current playlist, and
                		// the artist, album, genre and artwork are copied across below.
                		this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                		if (this.expander != null) {
	                    	String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							expander.artist = playlist.artist;
							expander.album = playlist.album;
							expander.genre = playlist.genre;
							expander.artwork = playlist.artwork;
	                    	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                		}
                	}
                }

                // Cancellation wins over a finished expansion, so a cancelled run never replaces
                // currentPlaylist. A cancel seen before expanding was reported above.
                if (!this.cancelled && this.expander != null && this.expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	
                } else if (expandedPlaylist != null) {
                	// The status moves through EXPANDED, then optionally SAVING and then SAVED or
                	// ERROR_SAVING if saveAfterExpanding is true.
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	// AudioService gets the expanded result
                	AudioService.onPlaylistExpanded(expandedPlaylist);
                	
                	if (expandedPlaylist != null) {
	            		Intent localIntent = new Intent();
	                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The expanded playlist replaces currentPlaylist, so a later SAVE or
	            		// EXPAND works on the expanded version.
	            		playlist = expandedPlaylist;
	            		currentPlaylist = playlist;
		                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(localIntent);
            		}
                    
                    // The save runs only after the EXPANDED broadcast has gone out, so receivers
                    // get two separate results.
                    if (saveAfterExpanding) {
                    	savePlaylist(expandedPlaylist, filename);
                    }
            	} else if (!this.cancelled) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            	return;
            }
            
            if (ACTION_SAVE.equals(action)) {
            	// savePlaylist checks the playlist and filename itself. If they fail the check,
            	// this SAVING is immediately overwritten with ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            	return;
            }
            
            // cancelling is handled in onStartCommand()
            if (ACTION_CANCEL.equals(action)) cancelled = false;
        }
    	
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread as soon as an intent arrives, ahead of any work still
    	// queued for the worker.
    	if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
            	// The flag is set before the loader and expander are marked, so the worker sees a
            	// cancel whichever of these it checks first.
            	cancelled = true;
            	
            	if (this.loader != null) {
            		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (this.expander != null) {
            		this.expander.cancel();
            	}
            	
            	this.stopSelf();
            }
    	}
        // The CANCEL intent is still queued by the superclass; onHandleIntent clears the flag
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
}
