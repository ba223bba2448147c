/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each status change is kept in a
 * volatile field and also written to shared preferences, so other components can query it through
 * readStatus() and the is...() helpers without binding to the service. Loaded or expanded
 * playlists go into the static currentPlaylist and to AudioService. EXPAND and SAVE work from that
 * shared playlist, so a LOAD or setCurrentPlaylist() must come first. CANCEL is intercepted in
 * onStartCommand() on the main thread, so it can stop a loader or expander that is already
 * running.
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

public class PlaylistManager extends IntentService {
	// Name of the shared prefs file. getPrefix() returns it followed by a dot.
	private static final String SHARED_PREFS_NAME =
			"com.branerix.hrbremix.Audioplayer_1588244062_7163a3c5e5.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";
	/**
	 * Written only on the worker thread through setStatus(); broadcastError() and the not-loaded
	 * broadcast read this in-memory copy rather than shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public PlaylistManager() {
		super("Audioplayer_1588244062_7163a3c5e5_PlaylistManager");
	}

	/**
	 * Assigned in onCreate(); every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;
	/**
	 * Actions and broadcasts are built on the prefs name, while extras use a separate prefix, e.g.
	 * ACTION_LOAD is SHARED_PREFS_NAME + ".action.LOAD".
	 */
	private static final String ACTION_PREFIX = SHARED_PREFS_NAME + ".action.";

	private static final String EXTRA_PREFIX =
			"com.branerix.hrbremix.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = SHARED_PREFS_NAME
			+ ".broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Volatile because the main thread (onStartCommand(), onDestroy()) sets its state to CANCELLED
	 * while load() or save() uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Stored before expand() runs, so the main thread can cancel() it mid-expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/** Intent Factory **/

	static Intent createLoadIntent(Context context,
										  String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 turns off the staleness check in load(); an intent without this extra would
		// get the one-day default in onHandleIntent() instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Opens the file with a new loader and returns the playlist only if it is not cancelled, not
	 * failed and not too old. Every null return leaves its reason in status, except cancellation,
	 * which onHandleIntent() detects and reports.
	 */
	private Playlist load(String filename, long maxAge) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return playlist;
		}

		try {
			long loadStartTime = System.currentTimeMillis();
			loader.open(this, filename);
			// Returns null; a cancelled loader leaves the status at LOADING, and one that failed
			// without throwing sets ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// For example, a file stamped 30 hours before the load with maxAge 86,400,000 ms gives
			// fileAge 108,000,000 and so STALE; a timestamp later than the start gives a negative
			// age and is STALE too.
			long fileAge = loadStartTime - loader.timestamp;
			if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// AudioService is told about the playlist here, before onHandleIntent() sends the
			// LOADED broadcast.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus() has written a value. Enum.valueOf() throws
	 * IllegalArgumentException if the stored string names no PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			String statusAsString = sharedPrefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusAsString);
		}
		return status;
	}

	public static String getPrefix() {
		return SHARED_PREFS_NAME + ".";
	}
	
	/**
	 * Seeds the playlist that later EXPAND and SAVE intents read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new loader that replaces the loader field, then reports SAVED
	 * or ERROR_SAVING with a broadcast carrying the filename. A null playlist or a null or empty
	 * filename fails at once.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Setting SAVING before the loader swap makes onDestroy() leave this write alone.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the prefs copy change together. commit() writes synchronously, so readStatus()
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS takes the current status, so callers set the failure status before calling.
	 * Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they answer even when the service
	 * is not running, returning whatever was written last.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled unless a save is in progress; an unfinished
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread in arrival order. LOAD, EXPAND and SAVE each set an in-progress
	 * status first and report their result by local broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent() always carry 0, so this default applies only to
				// intents without the extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60
						* 1000L); // Default: max age = 1 day

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = load(filename, maxAge);
				// Checked after load() returns, because onStartCommand() can flag a cancel while
				// it runs. A flagged cancel is reported as CANCELLED_LOADING even when load()
				// returned a playlist.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getCurrentPlaylist()
						// already get the new playlist.
						currentPlaylist = loadedPlaylist;

						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so every step below uses the same source playlist.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist playlist = null;
				String playlistId = sourcePlaylist.id;
				
				// A missing extra yields 0, and Resources.getStringArray() throws
				// NotFoundException for an id that names no array.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				boolean saveAfterExpanding = false;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, and save()
				// then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// A cancel flagged before expansion starts skips all resource reads.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expander goes into the field before expand(), so a CANCEL on the
						// main thread can reach it.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions =
									res.getStringArray(descriptionsResId);
							String[] trackTypes =
									res.getStringArray(trackTypesResId);

							expander.album = sourcePlaylist.album;
							expander.genre = sourcePlaylist.genre;
							expander.artist = sourcePlaylist.artist;
							expander.artwork = sourcePlaylist.artwork;

							playlist = expander.expand(files, titles, descriptions,
									trackTypes).toPlaylist();
						}						
					}
				}

				// A cancelled expander is reported even if a playlist came back.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the shared playlist makes a following SAVE or EXPAND work on
						// the expanded result.
						currentPlaylist = playlist;

						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					// Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING, then
					// SAVED or ERROR_SAVING, and a second broadcast follows.
					if (saveAfterExpanding) {
						save(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is reached, e.g. the
				// result of an EXPAND queued ahead of it.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				save(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand(); the requests queued before it are
				// done.
				cancelled = false;
			}
		}
	}

	/**
	 * Set on the main thread and cleared on the worker thread only when the CANCEL intent itself
	 * is handled, so it stays true for every intent queued before that CANCEL.
	 */
	private volatile boolean cancelled;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so it reaches work
				// already in progress instead of waiting behind it. The CANCEL intent is still
				// queued by super, and onHandleIntent() clears the flag with it.
				cancelled = true;
				
				if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				// stopSelf() without an id stops the service whatever other requests were started,
				// and onDestroy() then cancels unfinished work.
				stopSelf();
			}
		}
		// This call is the only way any intent reaches the worker queue.
		return super.onStartCommand(intent, flags, startId);
	}
}
