/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts and a status that is kept both in a field and in
 * shared preferences. LOAD reads a file through a Playlist.PlaylistLoader, EXPAND builds a new
 * playlist from the shared playlist plus four string-array resources, and SAVE writes the shared
 * playlist to a file. The static sharedPlaylist links these steps: LOAD and EXPAND replace it,
 * while EXPAND and SAVE read it. Static helpers let other components read the persisted status
 * without a reference to the service, and CANCEL is handled in onStartCommand before it reaches
 * the queue.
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

public class Audio462577_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each load and each save, so cancellation always reaches the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance; EXPAND and SAVE can only report an error
	 * until a LOAD succeeds or setSharedPlaylist sets it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio462577_PlaylistManager() {
		super("Audio462577_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent would fall back to one day (86400000 ms).
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.music.newpunjabisongs.Audio462577.PlaylistManager.action.LOAD", null, context, Audio462577_PlaylistManager.class);
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; a failure or cancellation that throws nothing leaves the status as the caller
	 * set it and returns null.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist p = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// Taken before the load, so age is measured from when loading began rather than
				// after a slow read.
				final long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if ((!playlistIo.isCancelled()) && (!playlistIo.hasFailed())) {

					// with a positive max age, playlists that are too old or dated in the future count as stale
					final long age = now - playlistIo.timestamp;
					// Example: with maxAge 86400000, a timestamp 90000000 ms old gives age >
					// maxAge, so STALE; with maxAge 0 the check is skipped whatever the age.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistIo.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service is told of the new playlist before onHandleIntent sends any
						// broadcast.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its parent IOException, so a missing
				// file gets its own status and no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences("com.music.newpunjabisongs.Audio462577.PlaylistManager", 0);
		if ((settings != null) && (settings.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.music.newpunjabisongs.Audio462577.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist latest) {
		sharedPlaylist = latest;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast; only a completed save yields SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(p);
			if (playlistIo == null) {
				return;
			}
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the copy read by readStatus stay
	 * equal.
	 */
	private void setStatus(PlaylistStatus status2) {
		this.status = status2;
		saveStatus("STATUS", status2);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences("com.music.newpunjabisongs.Audio462577.PlaylistManager", 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as ERROR_SAVING or CANCELLED_LOADING,
		// so one receiver can tell the failures apart.
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read only the persisted status, so any ContextWrapper can use them while the
	 * service is busy or gone.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status2 = readStatus(context);
		return (status2 == PlaylistStatus.LOADING) || (status2 == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status2 = readStatus(context);
		return (status2 == PlaylistStatus.SAVING) || (status2 == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; a pending or running load is marked
		// CANCELLED.
		if ((this.status != PlaylistStatus.SAVING) && (playlistIo != null)) {
			if ((playlistIo.isRunning()) || (playlistIo.isPending())) {
				playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String errorFile = null;
		String errorPlaylistId = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.music.newpunjabisongs.Audio462577.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME");
				errorFile = filename;
				// The one-day default applies only when the extra is absent.
				final long maxAge = intent.getLongExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(errorFile, errorPlaylistId);
				} else {
					final Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if ((cancelled) || ((playlistIo != null) && (playlistIo.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast, so receivers calling
								// getSharedPlaylist get the new playlist.
								Audio462577_PlaylistManager.sharedPlaylist = p;
								broadcastIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.PLAYLIST_ID", p.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result means stale, missing or unreadable; the STATUS extra
							// says which, and it stays LOADING if the loader failed without an
							// exception.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.music.newpunjabisongs.Audio462577.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist base = sharedPlaylist;
				if (base != null) {
					errorPlaylistId = base.id;
					final Playlist p;

					// Each id goes to getStringArray below, where a missing extra's default of 0
					// raises Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING and a filename that is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra("com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Returns before building anything; the status and the broadcast mark the
					// request as cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						p = null;
						return;
					} else if (base != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Id, name, description, author and image URL are copied from the
							// base, so the expanded playlist keeps its identity.
							expander = new Playlist.PlaylistExpander(base.id, base.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = base.description;
								expander.author = base.author;
								expander.imageUrl = base.imageUrl;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					} else {
						p = null;
					}
					// A cancel that arrives during addTracks or build discards p even if it was
					// built.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener is passed the expanded result p.
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE or EXPAND works on
							// the expanded one.
							Audio462577_PlaylistManager.sharedPlaylist = p;
							broadcastIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.music.newpunjabisongs.Audio462577.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds when this intent reaches the front of
				// the queue.
				Playlist p = sharedPlaylist;
				String filename = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
			} else if ("com.music.newpunjabisongs.Audio462577.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL acts while earlier work
		// is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.music.newpunjabisongs.Audio462577.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
