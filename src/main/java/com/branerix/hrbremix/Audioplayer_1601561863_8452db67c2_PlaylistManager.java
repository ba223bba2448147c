package com.branerix.hrbremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Handles one intent at a time on a worker thread, but cancel requests are also seen in
 * onStartCommand on the main thread, so the cancel flags and workers are volatile. Status is
 * written to shared preferences so other components can read it through readStatus without binding
 * to the service.
 */
public class Audioplayer_1601561863_8452db67c2_PlaylistManager extends IntentService
{
	/**
	 * The action to save a playlist to the file system.
	 */
	private static final String ACTION_SAVE = "com.example.audioapp.Audioplayer_1601561863_8452db67c2.PlaylistManager.action.SAVE";
	
	/**
	 * The action to load a playlist from the file system.
	 */
	private static final String ACTION_LOAD = "com.example.audioapp.Audioplayer_1601561863_8452db67c2.PlaylistManager.action.LOAD";

	/**
	 * The action to expand a partial playlist.
	 */
	private static final String ACTION_EXPAND = "com.example.audioapp.Audioplayer_1601561863_8452db67c2.PlaylistManager.action.EXPAND";

	/**
	 * The action to cancel the loading/expansion of a playlist.
	 */
	private static final String ACTION_CANCEL = "com.example.audioapp.Audioplayer_1601561863_8452db67c2.PlaylistManager.action.CANCEL";
	
	/**
	 * Action-prefix for broadcast events emitted by this class.
	 */
	public static String getActionPrefix()
	{
		return "com.example.audioapp.Audioplayer_1601561863_8452db67c2.PlaylistManager.";
	}
	
	/**
	 * The file path.
	 */
	private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
	
	/**
	 * The maximum age, in milliseconds, that an existing playlist can be before it is considered stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The status of the playlist manager.
	 */
	private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
	
	/**
	 * Whether to save a partial playlist to a file path after it has been expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The string array resource holding the files of the expanded playlist.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The string array resource holding the titles of the expanded playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The string array resource holding the descriptions of the expanded playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The string array resource holding the track types of the expanded playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The broadcast event emitted by objects of this class when a playlist has been successfully loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioapp.Audioplayer_1601561863_8452db67c2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * The broadcast event emitted by objects of this class when a playlist has NOT been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audioplayer_1601561863_8452db67c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * The broadcast event emitted by objects of this class when a playlist has been successfully saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioapp.Audioplayer_1601561863_8452db67c2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * The broadcast event emitted by objects of this class when a playlist has been successfully expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioapp.Audioplayer_1601561863_8452db67c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * The broadcast event emitted by objects of this class when an error has occurred saving, loading or expanding a playlist.
	 */
	private static final String BROADCAST_ERROR = "com.example.audioapp.Audioplayer_1601561863_8452db67c2.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The ID of the playlist in question.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Constant for finding preferences.
	 */
	private static final String PREFS_ID = "com.example.audioapp.Audioplayer_1601561863_8452db67c2.PlaylistManager";

	/**
	 * Set on the main thread and read on the worker thread. The queued cancel intent resets it, so
	 * it cancels only the loads and expands queued before it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the cached playlist outlives any single service instance and is shared by every
	 * caller of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * @param context The context of the caller.
	 * @param filename The filename of the file from which to read the playlist.
	 * @return The Intent that causes PlaylistManager to read a playlist, with no maximum age.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in load, which only tests age when
		// maxAgeMillis > 0.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601561863_8452db67c2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private LocalBroadcastManager broadcastmanager;
	
	/**
	 * Returns null when the loader is cancelled or failed, the file is stale or missing, or an
	 * IOException occurs. On cancel the status is left as LOADING; a failed read is ERROR_LOADING.
	 */
	private Playlist load(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null)
		{
			try
			{
				// Store timestamp, to compute the age of the playlist.
				long now = System.currentTimeMillis();
				
				// Read the playlist file.
				loader.open(this, filename);
				
				// If we should cancel, or we're giving up, then don't send any truthy/falsey value back to the caller.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// A timestamp in the future gives a negative age, which counts as stale. With
					// the one-day default, a file written 90,000,000 ms ago is stale (90,000,000 >
					// 86,400,000).
					long playlistAge = (now - loader.timestamp);
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
					{
						// The playlist is too old.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// We have a playlist that hasn't claimed
						// to be too old, so load it!
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (java.io.FileNotFoundException e)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (java.io.IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Keep the field and the stored value together. Broadcasts read the field, and other
	 * components read the stored value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus right after this call sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored name
	 * matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_ID, ContextWrapper.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				rc = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return rc;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING. A successful write returns early so the error tail is not run.
	 */
	private void save(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (java.io.IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public Audioplayer_1601561863_8452db67c2_PlaylistManager()
	{
		super("Audioplayer_1601561863_8452db67c2_PlaylistManager");
	}
	
	/**
	 * Sends the current status field, so callers set the status before calling. A null filename or
	 * ID leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		intentBroadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastmanager.sendBroadcast(intentBroadcast);		
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastmanager.sendBroadcast(intentBroadcast);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastmanager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A load is not cancelled while saving, so a write in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent queues intents behind the one being
			// worked on. A queued cancel would only run after the work it was meant to stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// There may be an expander/loader, if we're in the middle
				// of fetching the playlist.
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}
				
				// Cancel this PlaylistManager.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent resets the flag.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = load(filename, maxAgeMillis);
					
					// Cancellation is checked after load returns, so a cancel wins even if a
					// playlist was read.
					if ((!cancelled && !(loader != null && loader.isCancelled())) && !(expander != null && expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Cache any playlist we load.
								setCurrentPlaylist(playlist);

								intentBroadcast.putExtra(EXTRA_FILENAME, filename);
								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// The cache is set before sending, so receivers calling
								// getCurrentPlaylist get this playlist.
								broadcastmanager.sendBroadcast(intentBroadcast);
							}
						}
						else
						{
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Receivers use the status to tell STALE, NOT_FOUND and ERROR_LOADING
							// apart.
							intentBroadcast.putExtra(EXTRA_STATUS, status.name());
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastmanager.sendBroadcast(intentBroadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Always expand whatever playlist is loaded.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist currentPlaylist = Audioplayer_1601561863_8452db67c2_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					boolean saveAfterExpanding = false;
					// Captured up front so error broadcasts can name the playlist even when
					// expansion yields nothing.
					String currentPlaylistId = currentPlaylist.id;
					
					// A missing extra yields 0, which is not a valid resource ID. getStringArray
					// then throws Resources.NotFoundException.
					final int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test. save then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}
					
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the loaded playlist's id and name.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesRid);
								String[] titles = resources.getStringArray(titlesRid);
								String[] descriptions = resources.getStringArray(descriptionsRid);
								String[] trackTypes = resources.getStringArray(trackTypesRid);
								
								// Copy the loaded playlist's properties into the expander,
								// then expand it with the given resources.
								expander.artwork = currentPlaylist.artwork;
								expander.album = currentPlaylist.album;
								expander.artist = currentPlaylist.artist;
								expander.genre = currentPlaylist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}					
					}
					
					// A cancel seen before expanding was reported above.
					if (!cancelled && (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Let AudioService know about the expansion.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							

							// Cache the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);

							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastmanager.sendBroadcast(intentBroadcast);
						}
						
						if (saveAfterExpanding)
						{
							// This runs after EXPANDED is set, so the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							save(expandedPlaylist, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the cached static playlist. If none is cached, the result is ERROR_SAVING.
				save(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand handles this; the requests queued before it are done.
				cancelled = false;
			}
		}
	}
}
