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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio497220_PlaylistManager extends IntentService {
	// This service loads a Playlist from internal storage, expands the current
	// Playlist from string array resources (optionally saving it afterwards)
	// and saves the current Playlist to internal storage.
	private static final String ACTION_LOAD = "com.music.newpunjabisongs.Audio497220.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.music.newpunjabisongs.Audio497220.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.music.newpunjabisongs.Audio497220.PlaylistManager.action.SAVE";

	// On cancel, set cancelled to true and attempt to immediately stop
	// whatever operation is currently in progress.
	private static final String ACTION_CANCEL = "com.music.newpunjabisongs.Audio497220.PlaylistManager.action.CANCEL";

	private static final String PREF_PREFIX = "com.music.newpunjabisongs.Audio497220.PlaylistManager.";

	private static final String PREFS_NAME = "com.music.newpunjabisongs.Audio497220.PlaylistManager";

	private static Playlist currentPlaylist = null;

	public static final String BROADCAST_PLAYLIST_LOADED = PREF_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = PREF_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = PREF_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREF_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILENAME = "com.music.newpunjabisongs.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.music.newpunjabisongs.PlaylistManager.extra.PLAYLIST_ID";

	public static final String STATUS_KEY = "STATUS";

	public static final String BROADCAST_PLAYLIST_ERROR = PREF_PREFIX
			+ "broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.music.newpunjabisongs.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile boolean cancelled;

	public Audio497220_PlaylistManager() {
		super("Audio497220_PlaylistManager");
	}

	/**
	 * Creates an intent for this service to perform action ACTION_LOAD with
	 * the given filename and no maximum age. If the service is already
	 * performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio497220_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads and returns the Playlist from the internal storage file {@code
	 * pathName}. Returns {@code null} if the Playlist cannot be loaded or, when
	 * {@code maxAgeMillis} is positive, if it is older than that.
	 */
	private Playlist loadPlaylist(String pathName, long maxAgeMillis) {
		// Stays null on a missing file, a failed or cancelled read, a stale file or any IO error,
		// so callers treat null as "not loaded" rather than as an empty playlist.
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so a slow read does not add to the measured
				// age of the file.
				long now = System.currentTimeMillis();

				playlistFile.load(this, pathName);

				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				} else {
					long age = now - playlistFile.timestamp;

					// A maxAgeMillis of zero or less turns the age check off. A timestamp later
					// than now gives a negative age and is treated as stale as well, but only when
					// a maximum age is set.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The audio service hears about the playlist here, before onHandleIntent
						// stores it as the current playlist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status persisted in shared preferences, not the in-memory field, so callers
	 * outside the service see the last status of any instance. With no stored status it returns
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// valueOf throws if the stored string names no PlaylistStatus constant.
				result = PlaylistStatus.valueOf(prefs.getString(
						STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getKeyPrefix() {
		return PREF_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		// A null or empty filename, or a null playlist, skips the write and ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here; broadcastError then leaves out the filename extra.
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change is written through to shared preferences with commit(), which blocks
	 * until the write finishes. This keeps getStatus in step with the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add data to the intent, the receiving app will decide
		// what to do with it.
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio497220_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add data to the intent, the receiving app will decide
		// what to do with it.
		broadcastIntent.putExtra(Audio497220_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio497220_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio497220_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel unfinished loading and expanding work unless a save is in
		// progress.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);

				final String pathName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);
				Playlist playlist;
				if (pathName == null || "".equals(pathName)) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathName, null);
				} else {
					playlist = loadPlaylist(pathName, maxAgeMillis);

					// Cancellation takes priority over any result. A playlist loaded before the
					// cancel arrived is dropped without being made current.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pathName, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Add data to the intent, the receiving app will
						// decide
						// what to do with it.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, pathName);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							// Add data to the intent, the receiving app will
							// decide
							// what to do with it.
							broadcastIntent.putExtra(EXTRA_FILENAME, pathName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion works on a snapshot of the static current playlist, so a later change
				// to it does not affect this run.
				Playlist originalPlaylist = currentPlaylist;
				String PlaylistId;
				
				if (originalPlaylist == null) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					PlaylistId = originalPlaylist.id;
	
					// Each resource id defaults to 0. getStringArray throws
					// Resources.NotFoundException for an id that is not found, and nothing here
					// catches it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String pathName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// records ERROR_SAVING.
					final boolean shouldSave = !"".equals(pathName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						final Resources resources = getResources();
				
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									originalPlaylist.id, originalPlaylist.name);
							if (playlistExpander != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
				
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
					
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.author = originalPlaylist.author;
						
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						playlist = null;
					}
	
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, PlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, PlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
	
						// The listener is given the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
	
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that call getCurrentPlaylist see the new version.
							currentPlaylist = playlist;
	
							// Add data to the intent, the receiving app will decide
							// what to do with it.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	
						if (shouldSave) {
							// Saving sets the final status whether it succeeds or not and this
							// call needs to be last.
							savePlaylist(playlist, pathName);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is persisted before savePlaylist sets SAVED or ERROR_SAVING. For that
				// short window isSavingOrExpanding reports true.
				setStatus(PlaylistStatus.SAVING);

				final String pathName = intent.getStringExtra(EXTRA_FILENAME);

				// Saving sets the final status whether it succeeds or not and
				// this call needs to be last.
				savePlaylist(currentPlaylist, pathName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles ACTION_CANCEL as soon as it arrives: marks the service as
	 * cancelled, stops any running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs onStartCommand on the main thread as soon as an intent arrives. The
		// cancel therefore takes effect while a queued intent is still running on the worker
		// thread, rather than waiting its turn.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never reset, so intents still queued in this instance also end up as
			// cancelled.
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}

		// The cancel intent is still queued. onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
