/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static isLoading, isSaving
 * and isExpanding checks can read it from any context. A loaded or expanded playlist is kept in a
 * static field; the expand and save actions then work on that field. A cancel intent is caught in
 * onStartCommand on the main thread. It flags the running loader or expander, which the worker
 * checks after each step.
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

/**
 * Loading and saving playlists.
 * 
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio462572_PlaylistManager extends IntentService
{
	// Actions, broadcasts and extras understood by this service
	private static final String ACTION_PREFIX = "com.music.newpunjabisongs.Audio462572.PlaylistManager.";
	/**
	 * Name of the preferences file that holds only the last status under TAG_STATUS, written by
	 * putStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.music.newpunjabisongs.Audio462572.PlaylistManager";
	private static final String ACTION_LOAD = "com.music.newpunjabisongs.Audio462572.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.music.newpunjabisongs.Audio462572.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.music.newpunjabisongs.Audio462572.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.music.newpunjabisongs.Audio462572.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_SAVED = "com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_LOADED = "com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.music.newpunjabisongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.music.newpunjabisongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.music.newpunjabisongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCR_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String TAG_STATUS = "STATUS";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000). A load intent that carries no max-age extra
	 * gets this limit.
	 */
	private static final long DEFAULT_PLAYLIST_MAXIMUM_AGE_MILLISECS = 86400000L;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by broadcastLoaded, broadcastExpanded and setLoadedPlaylist. The expand and save actions
	 * read it, so one of these must run before them.
	 */
	private static Playlist loadedPlaylist;		// shared between threads
	/**
	 * Volatile because onStartCommand on the main thread cancels the loader and expander while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once set, it stays true for the rest of this service instance. Later loads on this instance
	 * report CANCELLED_LOADING, and later expands report CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate. Every broadcast helper depends on it, so none can run before the
	 * service is created.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio462572_PlaylistManager()
	{
		super("Audio462572_PlaylistManager");
	}

	/**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @see IntentService
     */
	static Intent createLoadIntent(final Context context, final String fileName)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio462572_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// zero max age means the contents never go stale
        return intent;
    }

    /**
     * Returns the playlist only when the file loads, is fresh and is read. Otherwise it returns
     * null, having set STALE, NOT_FOUND or ERROR_LOADING, or having left the status untouched when
     * the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		Playlist playlist = null;
		try
		{
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return null;
			// Example: with maxAgeMillisecs 86400000 and a timestamp 25 hours old, age is 90000000
			// and the result is STALE. A negative age means a timestamp in the future, which is
			// also treated as stale. A max age of 0 skips this check.
			final long age = now - playlistLoader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist before the caller's broadcast is sent.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e)
		{
			// Leaves playlist null, so the caller sends NOT_LOADED carrying this status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it maps the stored enum name
     * back to its constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains(TAG_STATUS))
    	{
    		final String name = settings.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(name);
    	}
    	return status;
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	//================================================== Methods public - shared

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null or empty playlist or filename is reported as ERROR_SAVING without touching the
	 * loader. On success it broadcasts SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
    {
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        setStatus(PlaylistStatus.SAVING);
		// Kept in the shared loader field. onDestroy skips the loader while the status is SAVING,
		// so an in-progress save is not cancelled there.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    /**
     * Must run before broadcastError or broadcastNotLoaded, because both copy the current status
     * into their intent.
     */
    private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		putStatus(TAG_STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String name, final PlaylistStatus status)
	{
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null)
			return;
		final SharedPreferences.Editor editor = settings.edit();
		if (editor != null)
		{
			editor.putString(name, status.name());
			// commit writes synchronously, so a readStatus call that follows this one sees the new
			// value.
			editor.commit();
		}
	}

	/**
	 * The filename and playlist id are added only when non-null, so receivers must treat both
	 * extras as optional.
	 */
	private void broadcastError(final String fileName, final String id)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	//-------------------------------------------------- Getters

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	// EXPANDING counts as loading here and as saving in isSaving, so during an expand both
    	// methods return true.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	//================================================== Methods lifecycle

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
    	// Marks a pending or running loader cancelled unless a save is under way. A pending or
    	// running expander is cancelled regardless of status.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    		playlistExpander.cancel();
		super.onDestroy();
	}

	//================================================== Methods super

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to
     *               {@link android.content.Context#startService(android.content.Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null intent, as on a restart, is ignored.
        if (intent != null)
        {
        	String filename;
        	String id;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// LOADING is stored before the filename is checked, so even a rejected request
            	// briefly shows as loading.
            	setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAXIMUM_AGE_MILLISECS);
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, so a cancel that arrives mid-load turns any
                // result into CANCELLED_LOADING and no LOADED broadcast is sent.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                if (playlist != null)		// include most recent attempt status
					broadcastLoaded(playlist, filename);
            	else
            		broadcastNotLoaded(filename);
            } else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Takes one read of the static field, so the checks and the expansion below all
            	// use the same playlist.
            	final Playlist playlist = loadedPlaylist;
            	if (playlist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	id = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCR_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename that is not the empty string.
                // For example, a filename "" with the extra true gives save = false.
                final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	Playlist expandedPlaylist = null;
            	// A cancel seen before work starts reports the original playlist id.
            	if (cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		return;
            	} else if (playlist != null)
            	{
                    Resources res = getResources();
                	if (res != null)
                	{
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    	if (playlistExpander != null)
                    	{
                            // The four resource arrays are passed to addTracks together. Their ids
                            // come from the intent extras, which default to 0 when absent.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                    	}
                	}
            	}
            	// An expander cancelled during addTracks or build wins over any result it
            	// produced.
            	if (playlistExpander != null && playlistExpander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, id);
            		return;
            	}
            	if (expandedPlaylist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, id);
            		return;
            	}

            	// The order is fixed: store EXPANDED, notify AudioService, broadcast (which
            	// replaces loadedPlaylist), then optionally save.
            	setStatus(PlaylistStatus.EXPANDED);
            	// The service, the broadcast and loadedPlaylist all get the expanded playlist.
            	AudioService.onPlaylistExpanded(expandedPlaylist);
            	broadcastExpanded(expandedPlaylist);
                if (save)
                	savePlaylist(expandedPlaylist, filename);
            } else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever playlist is currently in loadedPlaylist. savePlaylist reports
            	// ERROR_SAVING if that is null.
            	savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action))
            {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	private void broadcastLoaded(final Playlist playlist, final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// loadedPlaylist is set before the send, so a receiver calling getLoadedPlaylist sees this
		// playlist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart. A
		// cancelled or failed loader leaves it at LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the one it was built from.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread before the intent is queued. This lets a cancel reach work already
	 * running on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// The cancel intent is still passed to super and queued, but onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
