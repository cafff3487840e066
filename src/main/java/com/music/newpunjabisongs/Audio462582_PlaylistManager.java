/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks the branch by action. LOAD reads a file
 * through Playlist.PlaylistLoader and keeps it only if it is recent enough. EXPAND builds a new
 * playlist from currentPlaylist plus tracks from string-array resources, and can save it
 * afterwards. SAVE writes currentPlaylist. Every status change is stored in shared preferences so
 * the static query helpers can read it from any context, while CANCEL is handled in onStartCommand
 * by flagging the running loader or expander.
 */
package com.music.newpunjabisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio462582_PlaylistManager extends IntentService
{
	/**
	 * Shared-preferences file that holds the last status under PREF_STATUS, so the status outlives
	 * this service instance.
	 */
	private static final String PREFS_NAME = "com.music.newpunjabisongs.Audio462582.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_PREFIX = "com.music.newpunjabisongs.Audio462582.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_PREFIX = "com.music.newpunjabisongs.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so it is shared by every instance of the service and by the static accessors. The
	 * broadcast helpers and setCurrentPlaylist write it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
	 * it.
	 */
	private volatile PlaylistStatus status;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never reset, so it affects every later request handled by
	 * this instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio462582_PlaylistManager()
	{
		super("Audio462582_PlaylistManager");
		// Only the in-memory value starts as UNKNOWN; the stored preference keeps whatever was
		// last written until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// savePlaylist reuses the loader field for writing, so the loader is left alone while
		// SAVING and an in-progress save is not marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			String[] files, titles, descriptions, trackTypes;
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms). A value of 0 or less
				// turns the age check in loadPlaylist off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked only after loadPlaylist returns, so a cancelled load
				// reports CANCELLED_LOADING even if a playlist was read.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// A null result covers stale, missing and failed files. The not-loaded
					// broadcast carries the status so receivers can tell these cases apart.
					if (playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist copy = null;
				Playlist playlist = currentPlaylist;
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				String sourcePlaylistId = playlist.id;
				
				// A missing extra yields 0, so callers must supply all four resource ids for
				// getStringArray below to resolve them.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				
				// A null filename also passes this test because "".equals(null) is false. If the
				// save flag is set, savePlaylist then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					
					if (resources != null)
					{
						// The result comes from build(), and it takes the source playlist's id,
						// name, description, folder and author plus the resource tracks.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (expander != null)
						{
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = playlist.description;
							expander.folder = playlist.folder;
							expander.author = playlist.author;
							
							copy = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Catches a cancel that arrived while addTracks was running.
				if ((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				else
				{
					if (copy != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded copy, which is also what gets broadcast,
						// and it becomes currentPlaylist.
						AudioService.onPlaylistExpanded(copy);
						broadcastPlaylistExpanded(copy);
						
						if (saveAfterExpanding)
						{
							// Saves the expanded copy, which broadcastPlaylistExpanded has just
							// made currentPlaylist.
							savePlaylist(copy, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; when it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests are handled here so they reach the work that onHandleIntent is still doing.
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// The flag and the loader or expander state are what the running onHandleIntent
				// checks after its load or expansion step.
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// expander again.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// ACTION_CANCEL, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private Playlist loadPlaylist(String filenameOrUri, long maxAgeMillis)
	{
		Playlist copy = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filenameOrUri);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					
					// Example: with maxAgeMillis 86400000 and a timestamp ten hours old, age is
					// 36000000, which is within the limit, so the playlist is FRESH. A timestamp
					// in the future gives a negative age, which is STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						copy = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears only about fresh playlists; a stale or failed load
						// leaves it unchanged.
						AudioService.onPlaylistLoaded(copy);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so it must be caught first to get
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return copy;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// This loader wraps an existing playlist for writing, and assigning it to the field lets a
		// CANCEL or onDestroy reach it.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Each change is written synchronously, so readStatus in another component sees it as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	
	/**
	 * Returns UNKNOWN when nothing is stored. The stored text always comes from
	 * PlaylistStatus.name(), so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName = "";
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() blocks until the write finishes, which is acceptable on the worker
				// thread and keeps readers current.
				editor.commit();
			}
		}
	}
	
	
	static Intent createLoadIntent(Context context, String filenameOrUri)
	{
		// A max age of 0 turns off the staleness check, so any file that loads without error is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio462582_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filenameOrUri)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}
		
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_PLAYLIST_LOADED)
				.addCategory(Intent.CATEGORY_DEFAULT);
		
		// currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets
		// this playlist.
		currentPlaylist = playlist;
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
				.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_PLAYLIST_SAVED)
				.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}
		
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_PLAYLIST_EXPANDED)
				.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = playlist;
		
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status is read when the broadcast is sent, so callers call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Reads the stored status, so it reflects the last value written even when no request is
	 * running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
