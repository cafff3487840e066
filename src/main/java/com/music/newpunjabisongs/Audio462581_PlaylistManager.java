/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: LOAD reads a
 * saved playlist, EXPAND rebuilds the current playlist from string-array resources, and SAVE
 * writes the current playlist to a file. The resulting playlist lives in a static field that
 * outlives any single service instance. Every step records a PlaylistStatus both in memory and in
 * shared preferences, so other components can poll it through the static read helpers.
 * Cancellation is caught in onStartCommand, which sets flags on the active loader or expander that
 * the worker checks after each step.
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

public class Audio462581_PlaylistManager extends IntentService {
	private static final String CLASS_NAME = "PlaylistManager";
	private static final String PACKAGE_NAME = "com.music.newpunjabisongs.Audio462581";
	public static final String ACTION_PREFIX = PACKAGE_NAME + "." + CLASS_NAME +
			".";
	/**
	 * Shared preferences file that holds only the persisted status, under KEY_STATUS.
	 */
	public static final String PREFS_NAME = PACKAGE_NAME + "." + CLASS_NAME;
	/* extras use a shorter prefix than actions and broadcasts */
	private static final String EXTRA_PREFIX = "com.music.newpunjabisongs." +
			CLASS_NAME + ".";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ERROR = ACTION_PREFIX +
			"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
			"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
			"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX +
			"extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
			"extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
			"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
			"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";

	/* one day */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * writeStatus stores the enum name under this key and readStatus parses it back with valueOf.
	 */
	public static final String KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Static so the playlist survives between service instances; an IntentService stops itself
	 * once its queue is empty, which discards instance fields.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio462581_PlaylistManager() {
		super("Audio462581_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(packageContext, Audio462581_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is cancelled only when no save is in progress, so a save is allowed to finish
	 * writing; an active expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		/* a save in progress is left to finish */
		if(this.status != PlaylistStatus.SAVING) {
			if(this.loader != null) {
				if(this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if(this.expander != null &&
				(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns null on every path except a fresh, successful read, and the status set along the way
	 * tells the caller why. For example, with maxAge 86400000 and a file stamped 90000000 ms
	 * before now, the age exceeds the maximum, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if(this.loader != null) {
			try {
				// The time is taken before load() runs, so the age does not include the time spent
				// reading.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				// No status is set here, so it stays LOADING; the caller's cancel check or its
				// NOT_LOADED broadcast handles this case.
				if(this.loader.isCancelled() || this.loader.hasFailed()) {
					/* either cancelled or failed */
				} else {
					long age = now - this.loader.timestamp;

					/* pass maxAgeMillisecs == 0 to ignore staleness */
					if(maxAgeMillisecs > 0 &&
							/* a negative age means the system clock has been
							 * reset backwards */
							(age < 0 ||
									/* only stale if age greater than max age */
									age > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before the caller stores it and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sends 0.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				/* maxAgeMillisecs == 0 means "ignore staleness" */

				if (filename == null || "".equals(filename)) {
					// A missing or empty filename is rejected before any loader is created.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// This check runs after loading finishes, so a cancel that arrives during the load
				// discards the result even if the read succeeded.
				if(this.cancelled ||
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist != null) {
					if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The current playlist is replaced only after a successful load; a failed
						// load leaves the previous one in place.
						Audio462581_PlaylistManager.currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				String filename = null;
				// Expanding needs a playlist that was stored earlier by a load or by
				// setCurrentPlaylist.
				Playlist basicPlaylist = Audio462581_PlaylistManager.currentPlaylist;

				if(basicPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String ancestorId = basicPlaylist.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;

				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if(!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist fullPlaylist = null;

				// The flag is set when a cancel intent was handled by onStartCommand before this
				// intent reached the worker.
				if(this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basicPlaylist.id);
					return;
				} else if(basicPlaylist != null) {
					Resources res = this.getResources();

					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(basicPlaylist.id,
								basicPlaylist.name);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(
									descriptionsResId);
							String[] trackTypes = res.getStringArray(
									trackTypesResId);

							/* carry over the basic playlist's properties */
							expander.description = basicPlaylist.description;
							// The expander's constructor takes only the id and name, so the other
							// properties are copied across by hand.
							expander.author = basicPlaylist.author;

							fullPlaylist = this.expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// A cancel that arrives while the tracks are being built throws away the built
				// playlist.
				if(this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, ancestorId);
					return;
				}

				if(fullPlaylist != null) {
					// The order is: set the status, notify AudioService, replace currentPlaylist
					// and broadcast, then save if asked. The optional save moves the status on to
					// SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist here, the same one that
					// replaces the basic playlist in currentPlaylist below.
					AudioService.onPlaylistExpanded(fullPlaylist);

					if(fullPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						Audio462581_PlaylistManager.currentPlaylist = fullPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);

						broadcastManager.sendBroadcast(broadcast);
					}

					if(saveAfterExpanding) {
						this.savePlaylist(fullPlaylist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, ancestorId);
					return;
				}
			} else if(ACTION_SAVE.equals(action)) {
				// If nothing has been loaded or expanded yet, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);

				this.savePlaylist(Audio462581_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				/* cancelling is handled in onStartCommand */
			}
		}
	}

	/**
	 * Saving goes through a loader that wraps the playlist. Because it is stored in this.loader, a
	 * cancel from onStartCommand now targets the save, while onDestroy leaves it alone because the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);

			if(this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				saved = true;
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if(saved) {
			broadcastPlaylistSaved(filename);

			return;
		}

		// Reached when the playlist is null, the filename is null or empty, or the write throws an
		// IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * The in-memory copy feeds the broadcasts. The persisted copy is written with commit(), which
	 * completes before returning, so a readStatus call made later from another component sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		writeStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The filename and playlist id extras are left out when null; the status extra always carries
	 * the current status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work already
	 * in progress. The cancel intent is still passed to super and queued, and onHandleIntent then
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio462581_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio462581_PlaylistManager.currentPlaylist;
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);

		if(prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return Audio462581_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * These checks read the persisted status, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio462581_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus =
				Audio462581_PlaylistManager.readStatus(context);

		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus =
				Audio462581_PlaylistManager.readStatus(context);

		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}
}
