/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, choosing the job from
 * the action of each incoming intent and reporting each outcome as a local broadcast. A load reads
 * the named file through Playlist.PlaylistLoader, rejects it as stale when older than the
 * requested age, and stores the result in the static currentPlaylist. Expand and save both work
 * from that static playlist, so they need an earlier successful load or a call to
 * setCurrentPlaylist. Every phase change goes through setStatus, which updates the volatile field
 * and commits the status name to shared preferences, where the static getStatus helpers read it.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the running tasks
 * without waiting for the queue.
 */
package com.music.newpunjabisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio462576_PlaylistManager extends IntentService {

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * it is never reset, so after a cancel every later load or expand handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; its name is put into the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Static so the playlist outlives this service instance; save and expand read it, while load
     * and expand replace it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Preferences file name shared by putStatus and getStatus; both must use the same name for the
     * stored status to be found.
     */
    private static final String PLAYLIST_MANAGER_VISIBILITY =
        "com.music.newpunjabisongs.Audio462576.PlaylistManager";
    private static final String ACTION_PREFIX =
        "com.music.newpunjabisongs.Audio462576.PlaylistManager.";
    private static final String EXTRA_PREFIX =
        "com.music.newpunjabisongs.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS = "STATUS";
    
    /**
     * Because this always sets the age extra, the one-day default in onHandleIntent applies only
     * to load intents built elsewhere.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent settingsActivity = new Intent(ACTION_LOAD, null, context, Audio462576_PlaylistManager.class);
        settingsActivity.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check
        settingsActivity.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return settingsActivity;
    }
	
	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error.
	 * Only the last three set a status, so a cancelled or failed loader leaves the caller's
	 * LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before loading, so the age is measured from when loading
				// began. Example: with a one-day limit (86400000) and a timestamp 90000000 ms
				// earlier, the age exceeds the limit and the result is STALE; a negative age,
				// meaning a stored timestamp in the future, is also stale.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					return playlist;
				}
				long ageMillisec = now - loadTask.timestamp;
				if (maxAgeMillisecs > 0 &&
				(ageMillisec < 0 || ageMillisec > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loadTask.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                // The audio service receives the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, which happens when a save is requested before any load, ends in
	 * ERROR_SAVING with an error broadcast, just as an I/O failure does.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
		// This replaces loadTask, so onDestroy sees the saver; the SAVING status keeps onDestroy
		// from marking it cancelled.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) {
            return;
        }
        try {
            loadTask.save(Audio462576_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	public Audio462576_PlaylistManager() {
		super("Audio462576_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load or expansion that is still pending or
		// running is marked cancelled as the service goes away.
		if (status != PlaylistStatus.SAVING && loadTask != null &&
		(loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; a value of zero or less skips the
			// staleness check in loadPlaylist.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins even if a playlist was loaded, so a cancel that arrives after
			// loading finished still keeps the result out of currentPlaylist.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
			(expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastCompleted =
						new Intent();
					broadcastCompleted.setAction
					(ACTION_PLAYLIST_LOADED);
					broadcastCompleted.addCategory(
					Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
					broadcastCompleted.putExtra(
					EXTRA_FILENAME, filename);
					broadcastCompleted.putExtra(
					EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastCompleted);
				}
			}
			else {
				// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, as
				// well as a LOADING left by a cancelled or failed loader.
				Intent broadcastFailed =
					new Intent();
					broadcastFailed.setAction(
					ACTION_PLAYLIST_NOT_LOADED);
					broadcastFailed.addCategory(
					Intent.CATEGORY_DEFAULT);
					broadcastFailed.putExtra(
					EXTRA_STATUS, status.name());
					broadcastFailed.putExtra(
					EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastFailed);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
			String playlistId = null;
            if (playlist != null) {
    			playlistId = playlist.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
			// The four extras are string-array resource ids passed to getStringArray and then
			// handed together to addTracks; each defaults to 0 when absent.
			int filesResId = intent.getIntExtra(
				EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(
				EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
				EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
				EXTRA_TRACK_TYPES_RES_ID, 0);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        boolean saveAfter = false;
	        // An empty filename turns off saving after expansion. A null filename passes this
	        // check, so with the save flag set it reaches savePlaylist and ends in ERROR_SAVING.
	        if (!"".equals(filename)) {
		        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        }
			// Only the flag is checked here; a cancel that arrives while tracks are being added is
			// caught through expandTask further down.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				playlist = null;
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();
				if (res == null) {
					playlist = null;
				}
				else {
                // The expander copies the id, the name and then the image URL. The result of
                // build() replaces only the local reference, not currentPlaylist.
                expandTask = new Playlist.PlaylistExpander(playlist.id,
                	playlist.name);
                if (expandTask != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    expandTask.imageUrl = playlist.imageUrl;
                    playlist = expandTask.addTracks(files, titles,
                        descriptions, trackTypes).build();
                }
                else {
                    playlist = null;
                }
				}
			}
			// Checked after expanding because cancel from onStartCommand can stop the expander
			// while addTracks() is running.
			if (expandTask != null && expandTask.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            }
			else if (playlist != null) {
                // set status and save expanded playlist
				setStatus(PlaylistStatus.EXPANDED);
                // Called before currentPlaylist is replaced; the service is handed the expanded
                // playlist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastCompleted =
                        new Intent();
                    broadcastCompleted.setAction
                    (ACTION_PLAYLIST_EXPANDED);
                    broadcastCompleted.addCategory(
                    Intent.CATEGORY_DEFAULT);
                    // Replacing currentPlaylist here means a following save or expand works from
                    // the expanded playlist.
                    currentPlaylist = playlist;
                    broadcastCompleted.putExtra(
                    EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastCompleted);
                }
		        // The save runs on the same worker thread after the expanded broadcast, so status
		        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		        if (saveAfter) {
					savePlaylist(playlist, filename);
		        }
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

    /**
     * The field feeds the broadcasts sent by this instance, and the preferences copy feeds the
     * static readers.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
    }
    
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
			PLAYLIST_MANAGER_VISIBILITY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until the first status is committed; because the status lives in
	 * preferences, it outlasts the service instance that wrote it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PLAYLIST_MANAGER_VISIBILITY,
			MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

    /**
     * These checks read the persisted status, so any component holding a context can use them
     * without a reference to the service.
     */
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

    /**
     * Every broadcast action this service sends starts with this prefix, so receivers can use it
     * to match them.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	/**
	 * Runs on the main thread before IntentService queues the intent, so a cancel reaches a
	 * running load or expansion at once instead of waiting behind it; the queued cancel intent
	 * then does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// stopSelf without a start id stops the service no matter what other start
				// requests exist, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The status extra is always present, but the filename and playlist id are added only when
	 * known, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastError =
			new Intent();
			broadcastError.setAction(
			ACTION_ERROR);
			broadcastError.addCategory(
			Intent.CATEGORY_DEFAULT);
			broadcastError.putExtra(
			EXTRA_STATUS, status.name());
        if (filename != null) {
			broadcastError.putExtra(
			EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
			broadcastError.putExtra(
			EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastError);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast =
            new Intent();
            broadcast.setAction(
            ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(
            Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code install the playlist that a later save or expand intent works on, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
