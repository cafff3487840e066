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
 * An {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 * 
 * Manages the {@link Playlist} model. Keeps track of loading progress.
 * Broadcasts status changes to the rest of the app. Maintains a state
 * machine for the model and persists it between service calls.
 * 
 * <p>
 * This {@link Service}s lifecycle enables it to be woken up by an {@link Intent}
 * and do it's work on a worker thread. It will automatically clean up after
 * work is done.
 * 
 */
public class Audio497265_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.music.newpunjabisongs.Audio497265.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras use a prefix without the "Audio497265" part
	private static final String EXTRA_PREFIX = "com.music.newpunjabisongs.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.music.newpunjabisongs.Audio497265.PlaylistManager";

	/**
	 * This is the in-memory copy of the status. setStatus keeps it in step with the persisted
	 * value that readStatus returns to other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The current playlist that the service is working with. Can be in any
	 * one of its various states.
	 */
	private static Playlist currentPlaylist;

	/**
	 * If the service has been told to do something cancel.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	public Audio497265_PlaylistManager() {
		super("Audio497265_PlaylistManager");
	}

	/**
	 * @param context
	 * @return true if the service is in any state associated with
	 *         load or expand
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Non-short-circuit | is used; both operands are plain comparisons, so the result equals
		// ||.
		return status == PlaylistStatus.LOADING | status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if the service is in any state associated with
	 *         expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if the service is saving or expanding
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING | status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns an {@link Intent} appropriate for starting this service. After starting the
	 * service and sending this {@link Intent} the service will automatically attempt to load
	 * the {@link Playlist} identified by fileName and store
	 * it in memory in currentPlaylist.
	 * 
	 * <br>Try using a {@link BroadcastReceiver} to receive signals from this {@link Service}!
	 * 
	 * <br><br>That's async!!
	 * 
	 * @param context
	 * @param fileName
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio497265_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Initially set max age to 0. Whatever is persisted gets loaded up.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status from the shared preferences.
	 * 
	 * @param context
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name,
			// for example after a constant has been renamed.
			currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	/**
	 * The current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio497265_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * @return the prefix shared by the actions and broadcasts of this service
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent so receivers know which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously. This is acceptable because setStatus runs on the
				// worker thread except for what onCreate triggers, and the persisted status must
				// be visible to readStatus right away.
				editor.commit();
			}
		}
	}

	/**
	 * Utility method to wrap the persistence of status to prefs and local state
	 * management. Client code always uses this method to set the status.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}

	/**
	 * @param result
	 */
	private void broadcastPlaylistSaved(String result) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, result);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Persists the passed in playlist. Always sends a some type of broadcast to some
	 * receiver somewhere.
	 * 
	 * @param playlist
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		// A null playlist or an empty or null filename skips saving and falls through to
		// ERROR_SAVING. Every path ends in exactly one broadcast, SAVED or ERROR.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null) {
				try {
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * @param fileName
	 * @param maxAgeMilliSecs
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				long currentMillisecs = System.currentTimeMillis();

				playlistStore.load(this, fileName);

				// A cancelled or failed loader returns null without changing status, so the status
				// stays at whatever the caller set, normally LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return result;
				}

				long fileAgeMillis = currentMillisecs - playlistStore.timestamp;

				// Age is checked only when maxAgeMilliSecs is positive; zero, as set by
				// createLoadIntent, loads whatever is stored. A negative age means the stored load
				// time lies in the future and is also treated as stale. Example: max age 86400000
				// with a file 90000000 ms old gives STALE.
				if (maxAgeMilliSecs > 0 && (fileAgeMillis < 0 || (fileAgeMillis > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = playlistStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING) {

			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				// Loader state is forced to CANCELLED only when no save is in progress, so an
				// in-flight save is allowed to complete and the file it writes is not left half
				// written.
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Both a running and a pending expander get cancel(), so a later isCancelled()
		// check in onHandleIntent reports cancellation instead of emitting an EXPANDED result.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, on the main thread, because onHandleIntent runs queued
			// intents one at a time; a cancel queued behind a long load would only run after that
			// load finished. Setting the flags here lets the running worker see them.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default for max age of data is 1 day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist result = loadPlaylist(fileName, maxAgeMilliSecs);

				// Cancellation is checked before the result, so a playlist loaded just before a
				// cancel is dropped and reported as CANCELLED_LOADING, not LOADED.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else if (result == null) {
					// A null result with no cancellation means loadPlaylist already set STALE,
					// NOT_FOUND or ERROR_LOADING. That
					// status goes out in EXTRA_STATUS so receivers can tell these cases apart.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				else {
					if (result != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is assigned before the broadcast so receivers that call
						// getCurrentPlaylist() see the new playlist.
						currentPlaylist = result;
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The static currentPlaylist is saved, so a SAVE without a prior LOAD or EXPAND
				// saves null and reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldRemotePlaylist = currentPlaylist;

				if (oldRemotePlaylist != null) {
					final String playlistId = oldRemotePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saveAfterExpanding can be true with no
					// name; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Resources resources;
					Playlist newLocalPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldRemotePlaylist.id);
						return;
					}
					else if (oldRemotePlaylist != null && (resources = this.getResources()) != null) {

						playlistExpander = new Playlist.PlaylistExpander(oldRemotePlaylist.id,
							oldRemotePlaylist.name);

						if (playlistExpander != null) {

							// A missing resource id extra defaults to 0, and getStringArray throws
							// Resources.NotFoundException for an unknown id.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Create an exact copy of the original playlist, then add the
							// expander entries to it
							playlistExpander.folder = oldRemotePlaylist.folder;
							playlistExpander.author = oldRemotePlaylist.author;
							playlistExpander.description = oldRemotePlaylist.description;
							playlistExpander.imageUrl = oldRemotePlaylist.imageUrl;

							newLocalPlaylist = playlistExpander.addTracks(files, titles,
								descriptions, trackTypes).build();
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (newLocalPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newLocalPlaylist);

						if (newLocalPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast and before any
							// save, so the save writes the expanded playlist.
							currentPlaylist = newLocalPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newLocalPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding)
							savePlaylist(newLocalPlaylist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
