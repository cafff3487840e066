/*
 * Shows one playlist as a scrolling track list under a bar of playback controls, and drives
 * playback through a bound AudioService. onCreate builds the playlist from resource arrays, or
 * asks a playlist manager service to load or expand it. The results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds the player service and registers the receivers, and
 * onStop saves, unbinds and unregisters them in the mirror order. The service connection and the
 * receivers share the playlist, audioService and cached view fields, so every UI refresh checks
 * first that this playlist is the one the service is playing. Shuffle and repeat modes are kept in
 * shared preferences and copied into both the local and the service playlist; the context menu
 * leads to track info dialogs, ringtone setting behind a permission chain, sharing and cache
 * downloads.
 */
package com.music.newpunjabisongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and the PlaylistAdapter calls
 * back into it for row taps and row context menus.
 */
public class Audio462572 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Name passed to the cache service's preload once the cache connection is established.
	 */
	private static final String CACHE_FILENAME = "Audio462572_cache.dat";
	/**
	 * File name the playlist manager uses for SAVE, LOAD and EXPAND requests, and for the reload
	 * intent attached to queued downloads, so all of them read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio462572_playlist.json";
	/**
	 * Shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE strings written by
	 * setShuffleMode and setRepeatMode and read back by loadSavedShuffleMode and
	 * loadSavedRepeatMode.
	 */
	protected static final String PREFS_NAME = "com.music.newpunjabisongs.AudioActivity";

	private static boolean firstRun = true;

	/**
	 * Lower-cases the literal and appends a suffix, so the result is "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio462572_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Used as the group id of context menu entries, while the item id carries the row position;
	 * onContextItemSelected switches on the group id and reads the position back from the item id.
	 * The ringtone entry is added under CONTEXT_MENU_ID_FAVORITE.
	 */
	private static final int CONTEXT_MENU_ID_FAVORITE = 1;
	private static final int CONTEXT_MENU_ID_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ID_ALARM = 3;
	private static final int CONTEXT_MENU_ID_SHARE = 4;
	private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;

	/**
	 * Group ids for cache and download actions, each handled by its own case in
	 * onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_ID_DOWNLOAD_QUEUE = 11;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_REQUEST = 12;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_PIN = 13;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_SET_STREAM = 14;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_SET_DOWNLOAD = 15;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_STOP = 17;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_CLEAR = 18;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_DELETE = 19;

	/**
	 * Ids for the legacy showDialog/removeDialog API: onCreateDialog builds each dialog once and
	 * onPrepareDialog fills it, and for TRACK_WAIT that fill step is what starts the info lookup.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_TRACK_WAIT = 3;

	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

	/**
	 * Runs when the bindService call from onStart or playTrack completes, and hands the local
	 * playlist to the service or adopts the service's matching one.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through a reference whose get() can yield null, which
			// is why the steps below test audioService before use.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Refreshed before any playlist handoff, so the controls first show whatever the
			// service already holds.
			updateControls();

			// A paused service that is on this playlist gets the blinking time display restored,
			// as the receiver does on a Paused broadcast.
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlinkingTitle();
			}

			if ((playlist != null) && (audioService != null)) {
				final Playlist otherPL = audioService.getPlaylist();
				// A service with no playlist or an empty one simply takes ours, with resume
				// position and auto-resume cleared so it starts fresh on the next play.
				if ((otherPL == null) || (otherPL.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else {
					// When the service already plays the same list, the activity switches to the
					// service's instance, so its current index and state appear in the rows, and
					// the adapter is pointed at that same instance.
					if (playlist.isSameList(otherPL)) {
						playlist = otherPL;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(otherPL);
						}
					}
				}
				// A track index from the launching intent wins over autoPlayFirst; both are
				// consumed here so a rebind does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Icons are drawn from getShuffleMode and getRepeatMode, which read the saved
			// preferences first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; the audioService reference stays until onDestroy clears it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Stores the cache service from the binder, selects its current file and preloads the
			// cache file named by CACHE_FILENAME.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Losing the cache service also drops pendingLoader.
			pendingLoader = null;
		}
	};

	/**
	 * Background pass that reconciles each playlist row with its cache-service entry, fixing
	 * download flags against files on disk and row states against what the audio service is doing.
	 * doInBackground returns a Boolean that is true when any entry was changed, and onPostExecute
	 * then redraws the list. The activity field must be assigned before execute, because every
	 * step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio462572 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				// Both settings are read once per run, so a change made during the pass takes
				// effect on the next run.
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					// check playing, paused and loading items; reset those that are no longer playing
					final boolean isPlayingPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
					final AudioItem currentItem;
					if (isPlayingPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// AudioItem.empty() stands in for "no current item", so matches is
						// false for every row when another playlist is playing.
						currentItem = AudioItem.empty();
					}
					final int n = activity.playlist.size();
					// The loop checks cancellation on every row, so the cancel(true) in onStop
					// ends a long pass between items.
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						final boolean isCurrentItem = item.matches(currentItem);

						if (activity.cacheService.isInCache(uri)) {
							final CacheItem cacheItem = activity.cacheService.getItem(uri);
							// An entry flagged downloaded whose file is missing, or with caching
							// disabled (hasFile is then false even if the file exists), loses the
							// flag.
							if (cacheItem.downloaded) {
								final boolean hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
								if (!hasFile) {
									activity.cacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								final boolean hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
								if (hasFile) {
									activity.cacheService.setItemDownloaded(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							final CacheItem.CacheState cacheItemState = cacheItem.state;
							// With auto-download on, a queued entry starts downloading here,
							// unless the item is live or not downloadable.
							if (autoDownload && (cacheItemState == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && (!item.type.isLive())) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING)) {
								if (!isPlayingPlaylist || !isCurrentItem) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item's state is written from the service whether or not it
						// already had a cache entry: STREAMING or PLAYING while playing, PAUSED
						// while paused; other service states leave it as is.
						if (isPlayingPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// no audio service
					final int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.isInCache(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								final boolean hasFile;
								if (cacheItem.downloaded) {
									hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
									if (hasFile) {
										// Rows whose flag already matches the disk are skipped
										// with continue, so changed is set only when an entry was
										// actually updated.
										continue;
									}
									activity.cacheService.setItemDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
									if (hasFile) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The result is unboxed, and the list is redrawn only for a run that was not cancelled and
		 * reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;
			if (!isCancelled() && changedResult && (activity.recycler != null)) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Receives the audio service's local broadcasts registered in onStart and mirrors them into
	 * the control bar and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays a different playlist, so another
			// screen's playback never moves these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.music.newpunjabisongs.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.music.newpunjabisongs.extra.STATE");
				final int playerType = intent.getIntExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the extra is missing or names no constant, so the
				// service must always send a valid state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						// service is stopping
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseVisibility(false);
						stopBlinkingTitle();
						// The title is blanked only when it is not already showing the "no track"
						// text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						// service is preparing new track and will start it
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlinkingTitle();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateControls();
						updatePlayPauseVisibility(true);
						stopBlinkingTitle();
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						startBlinkingTitle();
						break;

					default:
						// do nothing
				}
				// Whatever the new state, the rows are redrawn so their per-track playback markers
				// follow the service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.music.newpunjabisongs.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until the seek bar has been found, for example by
				// updateControls.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.music.newpunjabisongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String posStr = TimeFormatter.format(progress);
					setCurrentTimeText(posStr);
				}
			} else if ("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.music.newpunjabisongs.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the "no track" string; for a stopped service any
				// other text is replaced by an empty title, unless the title already shows "no
				// track".
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.music.newpunjabisongs.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.music.newpunjabisongs.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without a message leaves
				// the title unchanged.
				String message = intent.getStringExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.music.newpunjabisongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's results for the LOAD, EXPAND and SAVE requests sent by
	 * loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old local list; a service without a list counts as playing the same one, so it
				// takes the new list below.
				final boolean wasPlayingSame;
				if (audioService == null) {
					wasPlayingSame = false;
				} else {
					Playlist existingAudioPlaylist = audioService.getPlaylist();
					wasPlayingSame = (existingAudioPlaylist == null) || existingAudioPlaylist.isSameList(playlist);
				}
				// Modes are read before the swap, and getRepeatMode and getShuffleMode consult
				// preferences first, so the user's choices carry onto the loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist travels through a static holder on the manager, not in the
				// intent.
				final Playlist loadedPL = Audio462572_PlaylistManager.getLoadedPlaylist();
				if (loadedPL != null) {
					playlist = loadedPL;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written straight back through the manager with the modes
					// just applied.
					savePlaylist();

					// wasPlayingSame is true only when audioService was non-null above, so the
					// service can be dereferenced here.
					if (wasPlayingSame) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateControls();
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinkingTitle();
					}
				}
			} else if ("com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no stored playlist could be loaded, the playlist is rebuilt from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, but without savePlaylist, because expandPlaylist
				// already asked the manager to save after expanding; this branch also stops the
				// refresh spinner.
				final boolean wasPlayingSame;
				if (audioService == null) {
					wasPlayingSame = false;
				} else {
					Playlist existingAudioPlaylist = audioService.getPlaylist();
					wasPlayingSame = (existingAudioPlaylist == null) || existingAudioPlaylist.isSameList(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPL = Audio462572_PlaylistManager.getLoadedPlaylist();
				if (expandedPL != null) {
					playlist = expandedPL;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (wasPlayingSame) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has a handler, which stops the refresh spinner; valueOf
				// throws if the status names no PlaylistStatus constant.
				final String statusStr = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							// do nothing
					}
				}
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track
	 * and playback state when the service was playing a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new list.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePL = audioService.getPlaylist();
			if (servicePL != null) {
				// Both callers assign the playlist field before calling, so playlist here is the
				// same object as newPlaylist.
				Playlist.checkState();
				if (!servicePL.sameAs((Object) playlist)) {
					// A service that is playing an unrelated list keeps it, and the method returns
					// before setPlaylist.
					if (!servicePL.isSameList(newPlaylist)) {
						return;
					}
					int currentIndex = servicePL.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the item is searched in the new list, first as an
					// item and then by URI. For example, a track at index 3 that moved to row 5
					// after a refresh ends up with index 5.
					if ((currentIndex == -1) || !AudioItem.areSame(servicePL.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1) {
								// fall back to finding the track by url only
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A failed search leaves -1, which is not a valid index, so newPlaylist keeps
					// whatever current index it had.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the service's state keeps the rows' playing or paused marker right after
				// the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Builds the control bar and the list, restores saved UI state, and then either builds the
	 * playlist directly or starts a load or expand through the manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio462572_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Swaps in the controls layout; -1 is View.NO_ID, so the inflated root keeps the id
			// from its own layout, which onToolbarSwatchReady looks up as R.id.music_controls.
			viewStub.setLayoutResource(R.layout.music_controls);
			//noinspection ResourceType
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseVisibility toggles them
		// often; the other buttons only need their listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The list is assumed to be in the layout, and other methods call recycler.getAdapter()
		// without a null check.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// -1 marks a color not yet fetched; the value later goes to DefaultTitleProvider.getTitle
		// to build the fallback share text.
		if (defaultColor == -1) {
			defaultColor = DefaultTitleProvider.getDefaultTitleId(this);
		}

		// restore UI state
		boolean isInfoWaiting = false;
		if (savedInstanceState != null) {
			// The bundle keys must match the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				isInfoWaiting = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent thisIntent = getIntent();
		if (thisIntent != null) {
			// -1 means that no track should be started automatically.
			autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
			thisIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded from its file with a maximum
		// age of 86,400,000 ms (one day), or with 0 while a track info dialog is being restored.
		if (!Audio462572_PlaylistManager.isLoading(this)) {
			// need to expand
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio462572_track_types, R.array.Audio462572_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(isInfoWaiting || showingTrackInfo ? 0L : 86400000L);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays,
				// without a round trip through the manager service.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio462572/playlist_7";
				final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio462572_track_files,
						R.array.Audio462572_track_titles,
						R.array.Audio462572_track_descriptions,
						R.array.Audio462572_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			// in progress or done
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio462572_track_types, R.array.Audio462572_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio462572_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// adjust the volume to the music stream by default, no matter what UI stream is active
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is recorded at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the accent from the toolbar theme; the real title color
		// arrives later through onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	/**
	 * Binds the player service and registers the three local receivers; onStop undoes each step,
	 * so every visible period holds exactly one binding and one set of receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		preferredPlayerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first is still pending; both flags are
		// cleared in onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.music.newpunjabisongs.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, and onStop nulls the field after
		// unregistering, so a receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.broadcast.STATE_CHANGED");
			filter.addAction("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.music.newpunjabisongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.music.newpunjabisongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.music.newpunjabisongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.music.newpunjabisongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.music.newpunjabisongs.Audio462572.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Called before the connection arrives, so at that point it works with whatever
		// audioService reference is still held.
		updateControls();
	}

	/**
	 * Only for expandable playlists, the activity reacts to the manager's stored status when
	 * returning to the foreground: EXPANDED triggers a fresh expand, and SAVED reloads the saved
	 * file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio462572_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves the track-info and refresh state under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// TrackInfoScrollY key is written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the list scroll position and the playlist state in per-activity preferences each time
	 * the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		// onRetainCustomNonConfigurationInstance sets this flag during a configuration change
		// after onPause, so it is true only from that call until the next pause.
		retainingConfig = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving it.
		if (playlistExpandable && !Audio462572_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelling the sync task makes its loop stop and its onPostExecute skip the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so that lookups after a restart find the current ones; the
		// progress ticker also stops once seekBar is null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A pending info lookup is cancelled so its callback does not reach a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cached lazily with findViewById; a null field means look the view up again.
	 */
	TextView timeCurrentView, timeTotalView, trackTitleView;
	SeekBar seekBar;
	int defaultColor = -1;

	/**
	 * statusText is updated even when the view is missing, so the text survives in
	 * onSaveInstanceState and is shown again later.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Builds share text from an item: the title followed by the non-empty album, artist and year
	 * in brackets, then the item's URI when hasWebUri is true. For example, title "Intro", album
	 * "Live" and artist "Band" give "Intro (Live, Band)". An item without a title falls back to
	 * its URI alone, and the result is always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String collection = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasCollection, hasArtist, hasYear;
				hasCollection = (collection != null) && (collection.length() > 0);
				hasArtist = (artist != null) && (artist.length() > 0);
				hasYear = (year != null) && (year.length() > 0);
				boolean hasMetaData = hasCollection || hasArtist || hasYear;
				if (hasMetaData) {
					itemTitle += " (";
					if (hasCollection) {
						itemTitle += collection;
						if (hasArtist) {
							itemTitle += ", " + artist;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasArtist) {
						itemTitle += artist;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				if (item.hasWebUri()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
				nowPlayingText = itemTitle;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlayingText = item.uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Same lazy lookup as setTrackTitle, for the elapsed-time label.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	private int lastRotation = -1;

	/**
	 * Fills a dialog each time it is shown: TRACK_INFO copies the stored track info fields into
	 * the view, and TRACK_WAIT starts the lookup that will later open TRACK_INFO.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				// trackInfoView is the view that onCreateDialog inflated; without it, or when no
				// info is pending, nothing is filled.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or missing title shows the "no title" string instead.
						String displayTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(displayTitle);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, status, description) shows its heading,
					// divider and text only when its value is non-empty, and is collapsed with
					// GONE otherwise.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is posted so it runs after the dialog has
							// laid out its text; it is restored only when there is a description.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_ID_TRACK_WAIT:
				// trackInfoItem is set by the TRACK_INFO context menu case or restored from the
				// bundle.
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					// For a live stream the info is fetched from its URL, unless that URL equals
					// lastBadHtml; then the dialog opens right away with empty info.
					if (item.type.isLive()) {
						final String htmlUrl = item.uri;
						if (isNewHtml(htmlUrl)) {
							trackInfoItem = item;
							RemoteInfoTask task = new RemoteInfoTask(new Audio462572_TrackInfoItemCallback(this, item));
							infoTask = task;
							task.execute(new String[]{htmlUrl});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						trackInfoItem = item;
						// Bundled assets are read through a file descriptor; with folder "music"
						// and file "a.mp3" the path is "music/a.mp3", and a null or empty folder
						// uses the file name alone.
						if (item.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(new Audio462572_TrackInfoDialogCallback(this, item));
							infoTask = task;
							try {
								String fileName = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								// Posted rather than run directly because this runs inside
								// onPrepareDialog for the very dialog being removed.
								if (handler != null) {
									handler.post(new Audio462572_TrackInfoRunnable(this, item));
								}
							}
						} else {
							// Any other item is probed directly from its URI.
							final StreamInfoTask task = new StreamInfoTask(new Audio462572_TrackInfoDialogCallback(this, item));
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// Nothing to look up, so the wait dialog closes itself on the next message
					// loop turn and says so.
					if (handler != null) {
						handler.post(new Audio462572_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Lookup callbacks end here: the task state is cleared at once, and the dialog swap is posted
	 * to the main-thread handler, so a callback from a background thread still touches the dialogs
	 * on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_ID_TRACK_WAIT);
					String statusDetails;
					// The comparison is by reference against the shared empty instance; the empty
					// case gets the plain item title and no status block.
					if ((info != null) && (info != TrackInfo2.empty())) {
						String newLine = System.getProperty("line.separator");
						// A non-empty stream title goes below the item title, separated by a blank
						// line.
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The status block has five lines: online or offline, current and unique
						// listeners, peak, maximum and bitrate, each from a format string.
						statusDetails = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine + getString(R.string.metadata_current_listeners,
								Integer.valueOf(info.currentListeners),
								Integer.valueOf(info.uniqueListeners))
								+ newLine + getString(R.string.metadata_peak_listeners,
								Integer.valueOf(info.peakListeners)) + newLine
								+ getString(R.string.metadata_max_listeners,
								Integer.valueOf(info.maxListeners)) + newLine
								+ getString(R.string.metadata_bitrate,
								Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = item.title;
						statusDetails = "";
					}
					trackInfoShoutcast = statusDetails;
					// Artist, album and year are emptied, so onPrepareDialog hides those sections
					// for this kind of info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private ImageButton playButton, pauseButton;

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; the flag changes only
	 * while the label exists.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Started for a paused service, in onServiceConnected, the Paused broadcast and the
	 * playlist-loaded handler.
	 */
	private void startBlinkingTitle() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping also forces the label visible, so a blink does not leave it hidden.
	 */
	private void stopBlinkingTitle() {
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean titleVisible = false;

	/**
	 * Exactly one of play and pause is visible; pause is shown only when the caller reports
	 * playback and this playlist is the service's.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean isPlayingThis = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlayingThis ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlayingThis ? View.VISIBLE : View.GONE);
		}
	}

	private AudioCacheApi pendingLoader;
	private AudioService audioService;
	/**
	 * serviceBound follows the player connection callbacks; bindRequested covers the gap between
	 * bindService and onServiceConnected.
	 */
	private boolean serviceBound = false, bindRequested = false;
	private boolean cacheServiceBound;

	private Playlist playlist;

	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady, needRefreshAction, playlistExpandable, autoPlayFirst, retainingConfig;
	private AudioCacheService cacheService;
	/**
	 * Set from the launching intent; -1 means no pending auto-play.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * These switches decide which context menu entries exist and whether the share action stays in
	 * the options menu.
	 */
	private boolean shareAllowed = true, shareMenuAllowed = true, notificationAllowed = true, ringtoneAllowed = true, alarmAllowed = true;
	private String statusText;
	private PlayerType preferredPlayerType = PlayerType.STREAM;

	/**
	 * The row position is stored as every entry's item id, which onContextItemSelected reads back
	 * as the track index; an invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				// The ringtone entry appears only on devices whose telephony reports a phone type.
				if (hasPhoneService()) {
					menu.add(CONTEXT_MENU_ID_FAVORITE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private Toast toast = null;

	/**
	 * A single Toast is reused, so rapid taps on shuffle or repeat replace the text instead of
	 * queueing one message after another; empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private int toolbarColor;

	/**
	 * -1 marks a missing color: the controls bar is recolored only when a background color exists,
	 * and a -1 title color makes applyThemeColors use the theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	private int accentColor = -536870913, secondaryColor = -536870913;

	/**
	 * Works out the accent color (the given color, or the toolbar theme's primary text color when
	 * -1 is passed) and a secondary color derived from it, then tints the controls. Shuffle and
	 * repeat get the secondary color, and updateShuffleIcon and updateRepeatIcon switch them to
	 * the accent color when active.
	 */
	private void applyThemeColors(int defaultAccentColor) {
		if (defaultAccentColor == -1) {
			// When the theme attribute does not resolve, accentColor keeps its previous value.
			int styleType = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleType != 0) {
				defaultAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleType));
				accentColor = defaultAccentColor;
			}
		} else {
			accentColor = defaultAccentColor;
		}
		secondaryColor = accentColor;
		int styleType = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleType != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleType), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * The share action is pinned to the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed
	 * (startProgressWhenReady) is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuAllowed) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The group id selects the action and the item id carries the row position set in
	 * onCreateContextMenu; an item id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		boolean refresh = false;
		switch (menuItem.getGroupId()) {

			// Only the item is recorded; the wait dialog's onPrepareDialog starts the actual
			// lookup.
			case CONTEXT_MENU_ID_TRACK_INFO:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						trackInfoItem = item;
						showDialog(DIALOG_ID_TRACK_WAIT);
					}
				}
				break;

			case CONTEXT_MENU_ID_FAVORITE:
				// Ringtone, notification and alarm share one chain: system write-settings access
				// first (on API 23 and up), then the storage permission, then setAsRingtone.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(RINGTONE_PERMISSION_REQUEST, index);
					} else {
						checkWriteSettingsThenSet(RINGTONE_PERMISSION_REQUEST, index);
					}
				}
				break;
			case CONTEXT_MENU_ID_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(NOTIFICATION_PERMISSION_REQUEST, index);
					} else {
						checkWriteSettingsThenSet(NOTIFICATION_PERMISSION_REQUEST, index);
					}
				}
				break;
			case CONTEXT_MENU_ID_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(ALARM_PERMISSION_REQUEST, index);
					} else {
						checkWriteSettingsThenSet(ALARM_PERMISSION_REQUEST, index);
					}
				}
				break;
			case CONTEXT_MENU_ID_SHARE:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selection = playlist.getItem(index);
						if (selection != null) {
							// Builds the text-only share from the item's title and metadata.
							String backupTitle = buildNowPlayingText(selection);
							if (backupTitle.length() == 0) {
								backupTitle = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, defaultColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, backupTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Queues a download that plays when finished: a PLAY intent for the audio service,
			// with track index, playlist id, manager prefix and a reload intent for the stored
			// playlist file, is wrapped in a PendingIntent for the cache service. Each
			// PendingIntent gets its own code from RequestCodes.next(), so separate downloads do
			// not share one.
			case CONTEXT_MENU_ID_DOWNLOAD_QUEUE:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if ((item != null) && item.isDownloadable() && !item.type.isLive()) {
						final int downloadIntentCode = RequestCodes.next();
						final Playlist currentPlaylist = playlist;
						final String itemTitle = item.title;
						Intent downloadedIntent = new Intent("com.music.newpunjabisongs.audio.action.PLAY", null, this, AudioService.class);
						downloadedIntent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", index);
						downloadedIntent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							downloadedIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						downloadedIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_MANAGER_PREFIX", Audio462572_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							downloadedIntent.putExtra("com.music.newpunjabisongs.extra.TITLE", itemTitle);
						}
						Intent playlistIntent = Audio462572_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						downloadedIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
						PendingIntent downloadPendingIntent = PendingIntent.getService(this, downloadIntentCode, downloadedIntent, 0);
						if (downloadPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent that starts the service.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, downloadPendingIntent);
							} else {
								final Intent cacheIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT", downloadPendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download without auto-play, using the same direct-or-intent split.
			case CONTEXT_MENU_ID_DOWNLOAD_REQUEST:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if ((item != null) && item.isDownloadable() && !item.type.isLive()) {
						if (cacheService == null) {
							final Intent cacheIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							cacheService.downloadFile(item.uri);
						}
					}
				}
				break;
			// Calls cancelDownload for the item's URI, and only when the cache service is bound.
			case CONTEXT_MENU_ID_DOWNLOAD_PIN:
				if (playlist != null && cacheService != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Both entries simply start the track.
			case CONTEXT_MENU_ID_DOWNLOAD_SET_STREAM:
			case CONTEXT_MENU_ID_DOWNLOAD_SET_DOWNLOAD:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the list the service is
			// playing; resume position and auto-resume are cleared first.
			case CONTEXT_MENU_ID_DOWNLOAD_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_ID_DOWNLOAD_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the playing track, the service seeks to the start and the cached size is reset;
			// for any other row only the cached size is reset, which needs the cache service. The
			// list is redrawn when something changed.
			case CONTEXT_MENU_ID_DOWNLOAD_CLEAR:
				if (audioService != null && playlist != null) {
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(index), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(index), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the item's download, directly or through a DELETE intent when the cache
			// service is not bound.
			case CONTEXT_MENU_ID_DOWNLOAD_DELETE:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (cacheService == null) {
							final Intent cacheIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						} else {
							cacheService.deleteDownload(item.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group reports the selection as consumed.
		return true;
	}

	/**
	 * SEQUENTIAL resets the drawable and tints it with the secondary color; SHUFFLE keeps the
	 * current drawable and tints it with the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleView.setImageDrawable(drawable);
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleView.setImageDrawable(drawable);
					color = secondaryColor;
					shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Preferences win: loadSavedRepeatMode returns OFF when nothing was stored, so the playlist
	 * and service values are used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The local list is reshuffled on SHUFFLE. The service's list is reshuffled only when there is
	 * no local list or when its order differs from the local one, so a list the service shares
	 * keeps a single order. The mode is stored under PLAYLIST_MODE with commit, which writes
	 * before returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if ((newMode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(newMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS end with the accent tint applied after the switch, and OFF with the
	 * secondary tint; the two modes differ only in their drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
				case ONE_TRACK:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatView.setImageDrawable(drawable);
					color = accentColor;
					break;
				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(drawable);
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				case OFF:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(drawable);
					color = secondaryColor;
					break;
				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(drawable);
					color = secondaryColor;
					repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated through its setter and the local list through its field, then the
	 * mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Creates the adapter once, with this activity as context, row-tap listener and context menu
	 * listener, and later only swaps its playlist; the saved scroll position is then restored.
	 */
	private void refreshTrackList() {
		if (recycler == null) {
			return;
		}
		RecyclerView.Adapter adapter = recycler.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio462572);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts the track only when the service is stopped, or paused on another
			// list, so a track that is already playing is never interrupted. A pending track index
			// is consumed even when it was not played.
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean matches = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Each failed check shows its own toast: no mounted external storage, no playlist, no item at
	 * the index, a live stream, or a ringtone request on a device without phone service. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the alert type.
	 */
	private void setAsRingtone(final int index, final int alertType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (!item.type.isLive()) {

						if (!hasPhoneService() && (alertType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(Audio462572.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio462572.this,
									SetRingtoneService.class);
							intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_TYPE", alertType);
							startService(intent);
						}
					} else {
						Toast.makeText(Audio462572.this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(alertType)), Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(Audio462572.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio462572.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(Audio462572.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(alertType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by this activity have names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int textId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(textId);
	}

	/**
	 * The playlist is handed over through the manager's static holder before the SAVE intent
	 * starts, because the manager reads the list from there.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.music.newpunjabisongs.Audio462572.PlaylistManager.action.SAVE", null, this, Audio462572_PlaylistManager.class);
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio462572_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True only when both exist and the service's list is the same list as this one; most UI
	 * updates depend on this check.
	 */
	private boolean isPlayingPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			return playlist.isSameList(audioService.getPlaylist());
		}
		return false;
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Returns null only when no preferences object is available; a stored string that names no
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Seeds the manager's holder with an empty playlist carrying the name, modes and owner class,
	 * and sends the resource array ids for the manager to fill it. With SAVE_AFTER_EXPANDING, the
	 * result is written to PLAYLIST_FILENAME; completion arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		final Intent expandPlaylist = new Intent("com.music.newpunjabisongs.Audio462572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio462572_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio462572/playlist_7";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		String ownerClass = getClass().getName();
		expander.ownerClassName = ownerClass;
		Audio462572_PlaylistManager.setLoadedPlaylist(expander.build());
		expandPlaylist.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio462572_track_files);
		expandPlaylist.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio462572_track_titles);
		expandPlaylist.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio462572_track_descriptions);
		expandPlaylist.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio462572_track_types);
		expandPlaylist.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandPlaylist.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);
		showRefreshAction();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Used as request codes for requestPermissions and as the pending alert kind;
	 * onRequestPermissionsResult maps each one back to a RingtoneManager type.
	 */
	public static final int RINGTONE_PERMISSION_REQUEST = 1;
	public static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	public static final int ALARM_PERMISSION_REQUEST = 3;

	/**
	 * The alert kind and row waiting on a permission step; -1 means nothing is pending. They are
	 * not written in onSaveInstanceState, so a recreated activity starts with -1.
	 */
	private int pendingPermissionType = -1, pendingTrackIndex = -1;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int SYSTEM_SETTINGS_PERMISSION_UPDATE = 50;

	/**
	 * With storage access already granted, the ringtone is set at once and the pending state is
	 * cleared. Otherwise a rationale dialog or a direct request runs first, and the result reaches
	 * onRequestPermissionsResult with permissionType as its request code.
	 */
	private void checkStoragePermissionThenSet(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio462572.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		} else {
			switch (permissionType) {
				case RINGTONE_PERMISSION_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					// do nothing
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Asks before opening the system screen that grants write-settings access to this package;
	 * declining or cancelling clears the pending request.
	 */
	private void checkWriteSettingsThenSet(final int permissionType, final int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.music.newpunjabisongs"));
								startActivityForResult(intent, SYSTEM_SETTINGS_PERMISSION_UPDATE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling goes
	 * to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Maps the request code back to the alert type; the pending fields are cleared afterwards
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the system screen, the decision rests on canWriteSettings rather than on the
	 * result code; when access was granted and a request is pending, the chain continues to the
	 * storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SYSTEM_SETTINGS_PERMISSION_UPDATE: {
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						checkStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (TelephonyManager.PHONE_TYPE_NONE == phoneType) {
				return false;
			}
		}
		return true;
	}

	/**
	 * False without a bound cache service or for an empty file name; otherwise checks that the
	 * cache service's path exists on disk.
	 */
	private boolean hasCachedFile(String localFile) {
		return (cacheService != null) && (localFile != null) && (localFile.length() > 0)
				&& new File(cacheService.getFilePath(localFile)).exists();
	}

	/**
	 * False for null and for the URL recorded in lastBadHtml, which sends that live stream
	 * straight to the empty-info dialog.
	 */
	private boolean isNewHtml(String newHtml) {
		if ((newHtml != null) && !newHtml.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * State of the track info dialog, saved and restored across recreation so a showing dialog can
	 * be rebuilt with its contents and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	AudioItem trackInfoItem;
	TrackInfoTask infoTask;

	/**
	 * volatile, so a write from another thread is seen by the main thread's reads in isNewHtml.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the manager receives the age
	 * limit in milliseconds.
	 */
	private void loadPlaylist(long expirationMillis) {
		final Intent loadIntent = new Intent("com.music.newpunjabisongs.Audio462572.PlaylistManager.action.LOAD", null, this, Audio462572_PlaylistManager.class);
		loadIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(loadIntent);
	}

	/**
	 * If the refresh item does not exist yet, only startProgressWhenReady is set, and
	 * onCreateOptionsMenu starts the spinner once the menu is built.
	 */
	private void showRefreshAction() {
		boolean waitProgressBar;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			waitProgressBar = false;
		} else {
			waitProgressBar = true;
		}
		startProgressWhenReady = waitProgressBar;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	static final String SAVED_LIST_INDEX_KEY = "listIndex";

	/**
	 * Uses this activity's own preferences (getPreferences), with row 0 as the default.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt(SAVED_LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	/**
	 * An unknown position (RecyclerView.NO_POSITION) is stored as 0; the playlist's playback state
	 * name and current index are stored alongside.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION) {
				currentIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVED_LIST_INDEX_KEY, currentIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Re-finds the seek bar on every call. When the service is missing or plays another list, the
	 * bar is reset to an idle state. Otherwise it is synced to the service's track and, while
	 * playing, the one-second progress ticker is started.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseVisibility(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinkingTitle();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				// The title is replaced only when nothing meaningful is shown, so a message set by
				// a broadcast is kept; a position or duration of -1 is displayed as 0:00.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int total = audioService.getDuration();
					setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seeking follows user drags only, and only while this playlist is the one
				// playing; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							String posStr = TimeFormatter.format(progress);
							setCurrentTimeText(posStr);
						}
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * Reschedules itself every second while the service is playing; it stops once playback stops
	 * or onStop nulls seekBar.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						String posStr = TimeFormatter.format(progress);
						setCurrentTimeText(posStr);
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the main
	 * thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			// Play hands the local playlist to the service and starts its current index, or index
			// 0 without a playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
					startService(intent);
					String eventName = Audio462572.getAnalyticsEventName();
					String title = getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When the service plays this list, it steps the track; otherwise only the local
				// current index moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between sequential and shuffle, with a confirmation toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		String eventName = Audio462572.getAnalyticsEventName();
		String title = getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index first, so the list shows the selection even when no service is bound.
	 * Playback starts only when the adapter has an item at the index and a service exists.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next setTrackTitle finds the title view again.
			trackTitleView = null;

			// An unbound service is bound with the same PLAY intent; a bound one refreshes the
			// controls now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubmenu != null) {
			SubMenu subMenu = shuffleSubmenu.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int offOnItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(offOnItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenu != null) {
			SubMenu subMenu = repeatSubmenu.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int offOnItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						offOnItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						offOnItemId = R.id.repeat_mode_all;
						break;
					default:
				}
				MenuItem item = subMenu.findItem(offOnItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that set finished are consumed here; the shuffle entries change the mode but still
	 * fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean finished = false;
		switch (menuItem.getItemId()) {
			// Scrolls to the current track, or shows a toast when there is none.
			case R.id.goto_current_track:
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				finished = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so that refreshTrackList can
				// restore it.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				finished = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					finished = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					finished = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					finished = true;
				}
				break;
			case R.id.share:
				String message = "";
				// Share text comes from the service's now-playing text plus the current item's web
				// URI, or from the playlist's current item, or finally from the default title.
				if ((audioService != null) && audioService.hasTrack()) {
					final String nowPlayingTitle = audioService.getNowPlayingText();
					if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0)
							&& !nowPlayingTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlayingTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasWebUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, defaultColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				finished = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				finished = true;
				break;
		}
		return finished || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The legacy dialog API calls this once per id until removeDialog; onPrepareDialog runs on
	 * every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState; closing the dialog either way clears showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}
						).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			case DIALOG_ID_TRACK_WAIT:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog stops a running lookup and removes the dialog, so the
				// next showDialog rebuilds it and onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_ID_TRACK_WAIT);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
}
