/*
 * Plays a list of audio tracks: a RecyclerView of tracks plus a control bar whose buttons, seek
 * bar, shuffle and repeat indicators send intents to a bound AudioService. onStart binds the
 * service and registers local broadcast receivers. onServiceConnected reconciles the activity's
 * playlist with the service's, the receivers keep the controls in step, and onStop unbinds and
 * unregisters. An expandable playlist is loaded, expanded and saved by Audio462576_PlaylistManager
 * through intents, and its results return as broadcasts. Context menu actions set a track as a
 * system sound after a settings-then-storage permission chain, share it, or fetch its details
 * behind two managed dialogs.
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

import com.music.newpunjabisongs.AudioService.PlaybackState;
import com.music.newpunjabisongs.Playlist.AdvanceReason;
import com.music.newpunjabisongs.Playlist.RepeatMode;
import com.music.newpunjabisongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that plays audio tracks
 */
public class Audio462576 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * One checker shared by all instances of this activity; isParentReachable asks it whether the
	 * parent screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Title resource id used as the app name in fallback share text; it stays -1 until onCreate
	 * fills it from DefaultTitleProvider.
	 */
	int appId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists, so
	 * onCreateOptionsMenu can start it later. It is saved in the instance state, so a requested
	 * spinner survives rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set only when the playlist is
	 * expandable, and restored from the saved state on re-creation.
	 */
	private boolean needRefreshAction;

	/**
	 * Pending sound request carried across the permission dialogs: the context menu group (1
	 * ringtone, 2 notification, 3 alarm) and, in permissionSoundType, the chosen track's playlist
	 * index taken from the menu item id. Both go back to -1 once the request completes, is denied
	 * or is cancelled.
	 */
	private int permissionRequestCode = -1;
	private int permissionSoundType = -1;

	/**
	 * Playlist shown in the list. It can be swapped for the service's instance when both hold the
	 * same list, or for one supplied by the playlist manager, so other code should not keep
	 * references to an older one.
	 */
	private Playlist playlist;

	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Single toast reused by showToast, so a new message replaces the one on screen rather than
	 * queueing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * Tint for active controls and indicators. It starts as a mostly opaque white and is replaced
	 * by applyThemeColors.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for shuffle and repeat while they are off; applyThemeColors derives it from
	 * activeColor.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound follows the audio connection. bindRequested stops onStart from binding again
	 * while a bind is still pending, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share context menu entries, and the
	 * handlers for them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Whether share appears in the options menu; when false the item is removed.
	 */
	private boolean shareInMenu = true;

	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle. It is kept even while the view is null and is saved, so
	 * the title survives re-creation. Other code compares it with the no_track string to tell the
	 * placeholder from a real title.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Flipped by each blinker tick, so the current time flashes while paused.
	 */
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Created with the activity, so it posts to the main thread. It is used to defer dialog work
	 * out of onPrepareDialog and out of background callbacks.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks for
	 * null because taps and broadcasts can arrive before the connection does.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Cache service reached through cacheConnection. When it is null, cache actions fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Background reconcile task; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheApi pendingRequest;

	/**
	 * Track info dialog state. showTrackInfo writes these fields, onPrepareDialog reads them, and
	 * they are saved in the instance state, so the dialog can be rebuilt after rotation with the
	 * same text and scroll position.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while progress dialog 3 is up; pendingTask is the
	 * running fetch. The item is saved as a Parcelable so the fetch restarts after re-creation.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Uri that isNewHtml rejects: a live item whose uri equals it skips the remote fetch and shows
	 * empty details. Volatile, so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list comes from the playlist manager rather than being built once in
	 * onCreate. It decides loading, saving and whether the refresh action exists.
	 */
	private boolean playlistExpandable;
	/**
	 * Auto-play requests: autoPlayTrack is the index from the AutoPlayTrack intent extra (-1 for
	 * none), and autoPlayPending asks for track 0. Whichever runs first consumes them:
	 * onServiceConnected, or refreshList while a service is bound.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Toolbar swatch color, also applied as the background of the music controls.
	 */
	private int toolbarColor;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Toggles the current time view on each tick. blinker.start runs it while playback is paused,
	 * and stopBlinking stops it and leaves the time visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once per second. It reschedules itself only while the service reports
	 * playing, so the loop ends on its own after a pause or stop, and it also ends when onStop
	 * clears seekBar. A position of -1 means none is known yet, and the label then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder wraps a reference to the service. get() may return null, which is why the
			// later steps check audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Redraws the controls now that the service is known; before this, refreshPlaybackUi
			// only shows the idle state.
			refreshPlaybackUi();
			
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			
			// Reconciles the playlists. If the service holds a non-empty copy of this same list,
			// the activity adopts the service's instance, so both share one current index and
			// state. If the service has no tracks, it is given this list. A service holding a
			// different non-empty list is left alone.
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 != null && playlist2.size() != 0) {
					if (playlist.isSameList(playlist2)) {
						playlist = playlist2;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist2);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				
				// Auto-play runs only after the playlist sync, so playTrack hands the service the
				// list it now holds. An explicit track index from the launching intent takes
				// precedence over autoPlayPending, which plays track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Redraws both indicators from getShuffleMode and getRepeatMode, which read the stored
			// preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Loads cache state as soon as the cache service connects: the shared cache file
			// becomes current, and this activity's own cache file is preloaded.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio462576_cache.dat");
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops any request that was waiting for the cache service.
			pendingRequest = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts stay within this process; every receiver below registers through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio462576_activity_title);
	
		// The control bar is inflated into the stub. With NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button lookup is null-checked, so a layout without a given button still works;
		// listeners are attached only to the buttons found.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// The layout manager is kept in a field because saveListPosition, restoreListPosition and
		// the go-to-current menu action scroll through it.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appId == -1) {
			appId = DefaultTitleProvider.getDefaultTitleId(this);
		}

		// Records that a track info fetch was in progress when the previous instance went away; it
		// forces an immediate playlist load below.
		boolean restoredTrackInfo = false;
		// Restores the dialog text, the in-progress item, the status title and the menu flags
		// written by onSaveInstanceState; the keys must match the ones used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoredTrackInfo = pendingItem != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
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

		Intent intent = getIntent();
		if (intent != null) {
			// autoPlayTrack stays -1 unless the launching intent carries an AutoPlayTrack index.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding, no new request is started, and the
		// outcome arrives through playlistReceiver. On a fresh start the expandable check is still
		// made so the refresh action appears, and the spinner restarts if an expansion is running.
		if (Audio462576_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio462576_track_types, R.array.Audio462576_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio462576_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio462576_track_types, R.array.Audio462576_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is how old a saved playlist may be: 86400000 ms is 24 hours. 0 is passed
				// instead when the track info dialog is being shown or restored.
				startPlaylistLoad((showingTrackInfo || restoredTrackInfo)? 0: 86400000L);
			}
			else {
				// A non-expandable playlist is built at once from the resource arrays, with the
				// stored shuffle and repeat modes, and is shown; no manager is involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio462576/playlist_10";
				expander = expander.addTracks(this, R.array.Audio462576_track_files, 
						R.array.Audio462576_track_titles, R.array.Audio462576_track_descriptions, 
						R.array.Audio462576_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no override, so colors come from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		applyThemeColors(-1);
	}

	private String getAnalyticsEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

/////////////////////////////////////////////////////////////////
// AndromoActivity overrides
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 stands for no background color. The control bar then keeps its own background, but
		// the text color is still applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio462576_activity_title);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent screens, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

/////////////////////////////////////////////////////////////////
// Activity overrides
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the system write-settings screen opened by requestWriteSettings. If
		// the permission was granted there, the parked request continues to the storage permission
		// step; otherwise it is dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionSoundType != -1) {
					requestSoundPermission(permissionRequestCode, permissionSoundType);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionSoundType = -1;
			}
			break;
		}
		// Always forwarded to super, including for code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Play, pause and stop act only through intents to the service, so they do nothing until
		// the service is connected.
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this list and starts the current track, or track 0
					// when there is no playlist. PLAYER_TYPE 0 is the same value that onStart
					// binds with.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", ((playlist != null)? playlist.getCurrentIndex(): 0));
					intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service holds this list, skipping is left to the service. Otherwise
				// only the local cursor moves and the rows redraw so the highlight follows,
				// without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
				// state.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat steps once per tap: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, then back
				// to OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index set in onCreateContextMenu, and the group id picks the
		// action. An id of -1 goes to super.
		int id = item.getItemId();
		if (id != -1) {
			int group = item.getGroupId();
			switch (group) {
			case 1:
				// Sound actions first need WRITE_SETTINGS on API 23 and up. When it is missing,
				// the request is parked and the settings screen is offered; otherwise the request
				// goes on to the storage permission step.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(1, id);
					}
					else {
						requestWriteSettings(1, id);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(2, id);
					}
					else {
						requestWriteSettings(2, id);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(3, id);
					}
					else {
						requestWriteSettings(3, id);
					}
				}
				break;
			case 4:
				// Share sends plain text built by getListeningToText; if that text is empty, the
				// app title stands in.
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);

						if (trackItem != null) {
							String listeningTo = getListeningToText(trackItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, appId));
							}

							String shareText = listeningTo;
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);	
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					// The share activity starts only when an intent was built; each failure has
					// already shown its toast.
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Stores the item and shows progress dialog 3; onPrepareDialog for dialog 3 starts
				// the actual fetch.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						pendingItem = trackItem;
						showDialog(3);
					}
				}
				break;
			
			// Download, then play. Each PendingIntent gets its own request code from RequestCodes,
			// so it does not replace an earlier one with an equal intent. The play intent names
			// the track index, playlist id and manager prefix, and it carries a second
			// PendingIntent that reloads the saved playlist file.
			case 11: // cache
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					// Live streams and items not marked downloadable are skipped.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
						int requestCode = RequestCodes.next();

						Playlist playlist2 = playlist;
						String targetFileName = trackItem.title;

						Intent controlIntent = new Intent("com.music.newpunjabisongs.audio.action.PLAY", null, 
								this, AudioService.class);
						controlIntent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", id);
						controlIntent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
						if (playlist2 != null) {
							controlIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_ID", playlist2.id);
						}
						controlIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio462576_PlaylistManager.getActionPrefix());
						if (targetFileName != null && !targetFileName.isEmpty()) {
							controlIntent.putExtra("com.music.newpunjabisongs.extra.TITLE", targetFileName);
						}

						Intent playlistIntent2 = Audio462576_PlaylistManager.createLoadIntent(this, 
								"Audio462576_playlist.json");
						PendingIntent playlistIntent = PendingIntent.getService(this, 
								RequestCodes.next(), playlistIntent2, 0);
						controlIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_LOAD_INTENT", 
								playlistIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, 
								requestCode, controlIntent, 0);
						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with AUTOPLAY true carries the play PendingIntent to AudioCacheService.
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(trackItem.uri, false, true, pendingIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", trackItem.uri);
								cacheIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // cache
				// Download only: the same item checks, no play intent, and AUTOPLAY false in the
				// fallback intent.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(trackItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", trackItem.uri);
							cacheIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13: // cache
				// Cancel has no intent fallback, so it works only while the cache service is
				// bound.
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case 14: // play
			case 15:
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only if the row is the current track of the list the service
				// holds, so they cannot interrupt playback of another list.
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(controlIntent);
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(controlIntent);
				}
				break;
			case 18: // cancel
				// For the current track of the service's list, playback rewinds to 0 and the
				// cached size is reset. For any other track only the size is reset, and only with
				// a bound cache service. Rows redraw only when something changed.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSameList(audioService.getPlaylist()) 
							&& playlist.isCurrentIndex(id)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(id), 0);
						}
						refresh = true;
					}
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(id), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete
				// Delete goes to the cache service directly, or through a DELETE intent when it is
				// not bound.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteDownload(trackItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", trackItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			
			default:
				return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the item as consumed, even when its flag or checks stopped
		// the action.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows the track details; dialog 3 is the indeterminate progress shown while
		// they are fetched.
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
			// its fields and its scroll view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both ways of closing clear showingTrackInfo, which onPrepareDialog and
						// onSaveInstanceState check.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// builds a fresh one and onPrepareDialog starts a new fetch. The removal
					// happens only when a task was running.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						Audio462576.this.removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is pinned to the action bar; otherwise it is removed from the menu.
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept for the spinner, and a spinner requested while the menu did not
		// exist starts now. Without the refresh action the field is null, so start and stop calls
		// only touch the flag.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running track info fetch; the service binding was already released in
		// onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Records that this class handled the item. When it stays false, super handles the item,
		// as it does for both shuffle items.
		boolean refresh = false;
		
		switch (id) {
		// R.id.goto_current_track scrolls to the current row, or tells that there is none.
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			refresh = true;
			break;
		case R.id.share:
			
			String text = "";
			String title = null;
			// Shared text prefers the service's current title, skipping the no-track placeholder,
			// and appends the URI for web items. It falls back to the local current item, then
			// to the app title.
			if (audioService != null && audioService.hasTrack()) {
				title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasWebUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getListeningToText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, appId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);	
			startActivity(shareIntent);
			
			refresh = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			refresh = true;
			break;
		// The repeat items need a playlist; without one they fall through to super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				refresh = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				refresh = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				refresh = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.refresh:
			// Saves the scroll position, starts a fresh expansion through the manager and shows
			// the spinner; the result comes back as a broadcast.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			refresh = true;
			break;
		}

		return refresh || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row and the current track are saved each time the activity
		// leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Fills dialog 2 from the trackInfo fields. For artist, album, year, stream stats and
			// description, a null or empty value hides the heading, divider line and text
			// together, so only sections with content are shown.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title = this.trackInfoTitle;
					// An empty title is replaced by the track_has_no_title string.
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(title);
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				String text = this.trackInfoArtist;
				if (text != null && text.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(text);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				text = this.trackInfoAlbum;
				if (text != null && text.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(text);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				text = this.trackInfoYear;
				if (text != null && text.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(text);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				text = this.trackInfoShoutcast;
				if (text != null && text.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(text);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				text = this.trackInfoDescription;
				if (text != null && text.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(text);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out.
							// trackInfoScrollY is 0 for fresh info and the saved offset after
							// rotation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio462576.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Starts the fetch for the item stored by the context menu or restored from the saved
			// state.
			final AudioItem audioItem = this.pendingItem;
			if (audioItem != null) {
				// A live item fetches remote details from its uri unless that uri equals
				// lastBadHtml; in that case empty details are shown at once.
				if (audioItem.type.isLive()) {
					if (isNewHtml(audioItem.uri)){
						this.pendingItem = audioItem;

						RemoteInfoTask task = new RemoteInfoTask(new Audio462576_TrackInfoItemCallback(this, audioItem));
						pendingTask = task;
						task.execute(audioItem.uri);
					}
					else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else {
					this.pendingItem = audioItem;

					// Shared by the asset and the stream reader
					Audio462576_TrackInfoDialogCallback callback = new Audio462576_TrackInfoDialogCallback(this, audioItem);

					// Asset tracks are read from the app assets, under the playlist folder when
					// one is set; folder "songs" and uri "a.mp3" give "songs/a.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String path = audioItem.uri;
							String folder = (playlist != null)? playlist.folder: null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} 
						catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							this.pendingItem = null;
							// The fallback is posted rather than run so it runs after
							// onPrepareDialog returns and can safely remove dialog 3.
							if (handler != null) {
								handler.post(new Audio462576_TrackInfoRunnable(this, audioItem));
							}
						}
					}
					else {
						// Any other track is read from its uri by StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(audioItem.uri);

					}
				}
			}
			else {
				// With no item to fetch, for example after a restore that lost it, the progress
				// dialog is removed, and the failure told, on the next loop pass rather than
				// during its own preparation.
				if (handler != null) {
					handler.post(new Audio462576_TrackInfoErrorRunnable(this));
				}
			}
			
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches each stored mode, so the menu reflects changes
		// made with the indicator buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subtitleMenu = item.getSubMenu();
			if (subtitleMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeItem = subtitleMenu.findItem(
						(shuffleMode == ShuffleMode.SEQUENTIAL)? 
								R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subtitleMenu = item.getSubMenu();
			if (subtitleMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeItem = subtitleMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the context menu group that was passed to requestPermissions, and
        // permissionSoundType carries the track index. Only a granted first result sets the sound;
        // other request codes go to super.
        switch (requestCode) {
        case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
                // 1 has the value of RingtoneManager.TYPE_RINGTONE.
                setAsSound(permissionSoundType, 1);
            }
			break;
        case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
                setAsSound(permissionSoundType, RingtoneManager.TYPE_NOTIFICATION);
            }
			break;
        case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
                setAsSound(permissionSoundType, RingtoneManager.TYPE_ALARM);
            }
			break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // The pending state is cleared whatever the outcome, so a later request starts clean.
        permissionRequestCode = -1;
        permissionSoundType = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expandable playlist is refreshed according to the manager's status:
		// EXPANDED triggers a new expansion, and SAVED triggers a load that accepts a copy up to
		// 24 hours old. Any other status starts nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio462576_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained for a configuration change; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The in-progress item is saved only when a fetch is pending, so restoredTrackInfo in
		// onCreate is true only in that case.
		AudioItem audioItem = this.pendingItem;
		if (audioItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", audioItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read only while the dialog is showing. Otherwise no offset is
		// written, and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start. The START intent with BIND_AUTO_CREATE creates the service if
		// needed, and onServiceConnected finishes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent("com.music.newpunjabisongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if absent, and onStop unregisters and nulls
		// it, so each start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.music.newpunjabisongs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.music.newpunjabisongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.music.newpunjabisongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.music.newpunjabisongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.music.newpunjabisongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.music.newpunjabisongs.Audio462576.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.music.newpunjabisongs.Audio462576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.music.newpunjabisongs.Audio462576.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.music.newpunjabisongs.Audio462576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.music.newpunjabisongs.Audio462576.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Shows the idle or playing state straight away, before any broadcast arrives.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio462576_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds only when bound, and resets bindRequested so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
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

		// The cached views are dropped so they are looked up again after a restart; a null seekBar
		// also ends the progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

/////////////////////////////////////////////////////////////////
// PlaylistAdapter.ItemClickListener
	@Override
	public void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

/////////////////////////////////////////////////////////////////
// PlaylistAdapter.ContextMenuListener
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// Builds the menu for one row. Every item uses the row index as its id and one group per
		// action, which onContextItemSelected reads back. Without a valid index no menu is built.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
	    	menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			// The ringtone entry appears only on devices with a phone radio.
			if (hasPhoneService()) {
		    	menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
	    	menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
	    	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
	    	menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

/////////////////////////////////////////////////////////////////
// Implementation
	private boolean isNewHtml(String html) {
		// True for any non-null uri other than lastBadHtml; a null uri counts as not new.
		return (html != null && !html.equals(lastBadHtml));
	}

	private void playTrack(final int index) {
		if (playlist != null) {
			// The cursor moves first, so the adapter highlights the row even when no play request
			// can be sent.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(index): null;
		// A play request goes out only when the adapter has that row and the service is connected.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces setTrackTitle to look the title view up again.
			trackTitleView = null;
			// If not bound, the same play intent is used to bind, and onServiceConnected then
			// refreshes the controls.
			if (serviceBound) {
				refreshPlaybackUi();
			}
			else {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}	
		}
	}

	// Brings the service playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds another instance of the same list, its current index is carried
		// over to the new list. If the service's index is -1 or does not point at the item it is
		// playing, the playing item is looked up in the new list, first as an item and then by
		// uri; a track moved from row 3 to row 5 is found at 5. A service holding a different list
		// is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.sameAs((Object)playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the new list before the list is handed
				// over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist, so an idle service is always given
			// the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;
		// The view is looked up lazily and cached; the text is stored in statusText even when the
		// view is missing.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void applyThemeColors(int primaryColorOverride) {
		// -1 means the active color is derived from the toolbar theme's primary text color. If
		// that theme attribute cannot be resolved, activeColor keeps its previous value.
		if (primaryColorOverride == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColorOverride = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
				activeColor = primaryColorOverride;
			}
		}
		else {
			activeColor = primaryColorOverride;
		}
		// The inactive color starts equal to the active one and is replaced by a secondary shade
		// when the toolbar theme resolves.
		inactiveColor = activeColor;

		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive tint; their update methods switch them to the
		// active tint when on.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on first use and afterwards only given the new playlist, so the
		// RecyclerView keeps the same adapter instance.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
					playlist, R.layout.audio_list_row_audio462576));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		// Auto-play is decided only with a playlist and a connected service; otherwise the
		// requests wait for onServiceConnected. The index request is consumed even when it did not
		// play, and autoPlayPending is cleared whenever either request was considered.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.isSameList(audioService.getPlaylist());
				// Auto-play from refreshList starts only when the service is stopped, or paused
				// on a different playlist, so playback in progress is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean playlistMatches = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.music.newpunjabisongs.Audio462576.PlaylistManager.action.SAVE", null, 
				this, Audio462576_PlaylistManager.class);
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", 
				"Audio462576_playlist.json");
		// The manager takes the playlist from a static slot that is set just before the service
		// starts; the intent itself carries only the file name.
		Audio462576_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startPlaylistLoad(long maxAge) {
		// maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED, or with
		// PLAYLIST_NOT_LOADED, which makes playlistReceiver start an expansion.
		Intent intent = new Intent("com.music.newpunjabisongs.Audio462576.PlaylistManager.action.LOAD", null, 
				this, Audio462576_PlaylistManager.class);
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", 
				"Audio462576_playlist.json");
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.music.newpunjabisongs.Audio462576.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio462576_PlaylistManager.class);
		// An empty playlist carrying the name, modes and owner is placed in the manager's slot.
		// The manager fills it from the four resource arrays named in the extras, is asked to save
		// it through SAVE_AFTER_EXPANDING, and reports PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio462576/playlist_10";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio462576_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio462576_track_files);
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio462576_track_titles); 
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio462576_track_descriptions); 
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio462576_track_types); 
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", 
				"Audio462576_playlist.json");
		intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until playlistReceiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING, or
		// until onStop.
		startRefreshAnimation();
	}

	private boolean canWriteSettings() {
		// Below API 23, writing system settings needs no runtime grant, so it counts as allowed.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
				? true: Settings.System.canWrite(this);
	}

	private void requestWriteSettings(int requestCode, int sound) {
		// The request is parked in the fields so onActivityResult can resume it.
		permissionRequestCode = requestCode;
		permissionSoundType = sound;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the system page for this package's write-settings permission; its
					// result returns to onActivityResult with code 50.
					intent.setData(Uri.parse("package:com.music.newpunjabisongs"));
					startActivityForResult(intent, 50);
					break;
				// Cancel, back, or any other button drops the parked request.
				case Dialog.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionSoundType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionSoundType = -1;
			}
		});
	}

	private void requestSoundPermission(int requestCode, int sound) {
		permissionRequestCode = requestCode;
		permissionSoundType = sound;

		// Storage permission is the second step. When the system says a rationale is due, a
		// confirm dialog explains first and its OK asks with permissionRequestCode; otherwise the
		// system is asked at once. Either way the answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
    			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
			                ActivityCompat.requestPermissions(Audio462576.this, new String[]{
		                    	Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
		                    permissionRequestCode = -1;
		                    permissionSoundType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionSoundType = -1;
					}
				});
			}
			else {
                ActivityCompat.requestPermissions(this, new String[]{
                	Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
	        // Already granted: the group is mapped to its RingtoneManager type and applied at
	        // once, then the parked request is cleared.
	        switch (permissionRequestCode) {
	        case 1:
                setAsSound(permissionSoundType, RingtoneManager.TYPE_RINGTONE);
	        	break;
	        case 2:
                setAsSound(permissionSoundType, RingtoneManager.TYPE_NOTIFICATION);
	        	break;
	        case 3:
                setAsSound(permissionSoundType, RingtoneManager.TYPE_ALARM);
	        	break;
	        }
	        
            permissionRequestCode = -1;
            permissionSoundType = -1;
		}
	}

	private void setAsSound(int index, int soundType) {
		// The checks run in order, and each one that fails shows a toast: no external storage, no
		// playlist, a live stream, a ringtone on a device with no phone radio, and finally a
		// missing item. Only a track that passes all of them is sent to SetRingtoneService with
		// its folder and sound type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
    	if (playlist != null) {
    		AudioItem audioItem = playlist.isValidIndex(index)? playlist.getItem(index): null;
    		if (audioItem != null) {
    			if (audioItem.type.isLive()) {
    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
    						getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    				return;
    			}

    			if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				return;
    			}

    			Intent intent = new Intent(this, SetRingtoneService.class);
    			intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_ITEM", audioItem);
    			intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    			intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_TYPE", soundType);

    			startService(intent);
    			return;
    		}
    	}
    	else {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			// The activity's list is shuffled first. The service's list is then shuffled only when
			// hasSameOrder reports that its order differs from the activity's, or when the
			// activity has no list.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist2 = (audioService != null)? audioService.getPlaylist(): null;
		if (playlist2 != null) {
			playlist2.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE 
					&& ((playlist != null)? !playlist2.hasSameOrder(playlist): true)) {
				playlist2.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		
		// The mode is stored under PLAYLIST_MODE with commit, which writes synchronously;
		// getShuffleMode reads it back before consulting any playlist.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu choices pass null, so only taps on the indicator show a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color = inactiveColor;
			// SHUFFLE keeps the current drawable and only takes the active tint.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter, and the local playlist gets it directly.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color = inactiveColor;
			// OFF uses the plain icon in the inactive tint. ONE_TRACK switches to the repeat-one
			// icon and ALL_TRACKS uses the plain icon; both end with the active tint.
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// Mode preferences live in their own private file, opened by name, separate from the
		// per-activity file that holds the list position.
		return getSharedPreferences("com.music.newpunjabisongs.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
    	// The stored value comes first. The playlist, then the service, then OFF are consulted
    	// only when preferences are unavailable; since loading supplies OFF as its default, the
    	// stored or default value is returned whenever preferences exist.
    	Playlist.RepeatMode repeatMode = loadRepeatMode();
    	if (repeatMode == null) {
			repeatMode = (playlist != null)? playlist.repeatMode: 
				((audioService != null)? audioService.getRepeatMode(): 
					RepeatMode.OFF);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
    	ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			shuffleMode = (playlist != null)? playlist.shuffleMode: 
				((audioService != null)? audioService.getShuffleMode(): 
					ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
		return (prefs != null)? 
				RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
					RepeatMode.OFF.name())): 
				null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
		return (prefs != null)? 
				ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", 
						ShuffleMode.SEQUENTIAL.name())): 
				null;
	}

	private void restoreListPosition() {
		// Uses getPreferences, the activity's own file. The default is 0, so a first run starts at
		// the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1), returned when no row is fully visible, is stored as 0. The current
			// playback state name and track index are saved alongside it.
			if (i == -1) {
				i = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause shows only when the caller reports
		// playing and the service holds this list.
		boolean playing = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startRefreshAnimation() {
		// With no refresh item yet, the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also clears a deferred request.
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service is missing or holds another list, the controls show an idle state:
			// a disabled seek bar at 0, the play button, 0:00 times, the no_track title, no
			// blinking, and redrawn rows.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// The seek bar maximum equals the duration, so progress and positions share one
				// unit. The title is replaced only when none is shown yet or it is the no_track
				// placeholder, which keeps error or stream texts. A duration of -1 shows 0:00.
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null || statusText == null 
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				pos = audioService.getDuration();
				setTotalTime((pos != -1)? TimeFormatter.format(pos): "0:00");
				
				// Starts the once-per-second progressUpdater loop while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
	
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					// Only user drags seek. The label follows the thumb, but the service seeks
					// only when it holds this list.
					if (fromTouch && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
			});
	
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}	

	void showTrackInfo(AudioItem audioItem, TrackInfo2 track) {
		final AudioItem audioItem2 = audioItem;
		final TrackInfo2 track2 = track;
		
		// Fetch state is cleared at once on the caller's thread, which can be a background
		// callback; the dialog and field updates are posted to the main thread.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String url = audioItem2.uri;
					String title = audioItem2.title;
					String artist = "";
					String album = "";
					String year = "";
					String shoutcastText = "";
					String description = audioItem2.description;

					String newLine = System.getProperty("line.separator");
					
					// Reference comparison: only null, or the exact instance that
					// TrackInfo2.empty() returns, keeps the plain title and no stream stats.
					if (track2 == null || track2 == TrackInfo2.empty()) {
						title = audioItem2.title;
					}
					else {
						// A non-empty stream title is appended after a blank line, so the title
						// "Radio" with the stream title "Song" becomes "Radio", two line breaks,
						// then "Song".
						title = (track2.getStreamTitle().length() > 0)? 
								title + newLine + newLine + track2.getStreamTitle(): 
								audioItem2.title;

						// Stream stats: a non-zero status reads online and zero reads offline.
						// Current and unique listeners, peak listeners, maximum listeners and
						// bitrate follow, one per line.
						shoutcastText = 
								((track2.status != 0)? 
										getString(R.string.metadata_status_online): 
										getString(R.string.metadata_status_offline)
										) + newLine + 
								getString(R.string.metadata_current_listeners, 
										track2.currentListeners, 
										track2.uniqueListeners) + newLine + 
								getString(R.string.metadata_peak_listeners, 
										track2.peakListeners) + newLine + 
								getString(R.string.metadata_max_listeners, 
										track2.maxListeners) + newLine;
						shoutcastText += getString(R.string.metadata_bitrate, 
								track2.bitrate);
					}

					trackInfoTitle = title;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoShoutcast = shoutcastText;
					trackInfoDescription = description;
					trackInfoScrollY = 0;

					// The fields are set before showDialog, so onPrepareDialog fills dialog 2 from
					// them.
					showingTrackInfo = true;
					showDialog(2);
					
					isNewHtml(url);
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
			DialogInterface.OnCancelListener onCancel) {
		// The same click listener serves both OK and Cancel; it tells them apart by its which
		// argument.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(onCancel)
			.create();

		dialog.show();
	}

	private String getSoundTypeLabel(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		// Only the ringtone, notification and alarm types have labels; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as a phone being present.
		return ((tm == null)? true: (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPlayingCurrentPlaylist() {
		// Central test used by the receivers, controls and progress loop: true only when the
		// service exists and holds the same list as this activity.
		return (audioService != null && playlist != null 
				&& playlist.isSameList(audioService.getPlaylist()));
	}

	/**
	 * Builds "Title (Artist, Album, Year)" from the parts that are set, for example "Song (Singer,
	 * 2001)". Items with a web URI add it. Without a title the URI is used, and the result is always
	 * wrapped in the listening_to string.
	 */
	private String getListeningToText(AudioItem item) {
		String title = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				
				boolean artistIsSet = (trackArtist != null && trackArtist.length() > 0);
				boolean albumIsSet = (trackAlbum != null && trackAlbum.length() > 0);
				boolean yearIsSet = (trackYear != null && trackYear.length() > 0);

				title = trackTitle;
				if (artistIsSet || albumIsSet || yearIsSet) {
					title += " (";
					if (artistIsSet) {
						title += trackArtist;
						if (albumIsSet) {
							title += ", " + trackAlbum;
						}
						if (yearIsSet) {
							title += ", " + trackYear;
						}
					}
					else if (albumIsSet) {
						title += trackAlbum;
						if (yearIsSet) {
							title += ", " + trackYear;
						}
					}
					else if (yearIsSet) {
						title += trackYear;
					}
					title += ")";
				}
				if (item.hasWebUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				}
			}
		}
		
		title = getString(R.string.listening_to, title);

		return title;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
/////////////////////////////////////////////////////////////////
// Implementation - Nested types
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's list, so playback of
			// another list leaves these controls untouched.
			boolean isPlayingCurrent = isPlayingCurrentPlaylist();
			if (!isPlayingCurrent) {
				return;
			}

			if ("com.music.newpunjabisongs.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.music.newpunjabisongs.extra.STATE");
				intent.getIntExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
				
				// The state extra must name a PlaybackState; Enum.valueOf throws for anything
				// else, including null.
				PlaybackState state = Enum.valueOf(PlaybackState.class, stateString);
				switch (state) {
				// Preparing shows the pause button and resets the position before sound starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopped clears a real title to empty but leaves the no_track placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing redraws everything, which also restarts the progress loop.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}

				// Rows redraw after every state change so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.music.newpunjabisongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.music.newpunjabisongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.music.newpunjabisongs.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. A real text is blanked while the
				// service is stopped, unless the placeholder is showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && 
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.music.newpunjabisongs.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.music.newpunjabisongs.broadcast.ERROR".equals(action)) {
				// A service error replaces the title text; a null message leaves the title as it
				// is.
				String message = intent.getStringExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.music.newpunjabisongs.Audio462576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the same list as the old one, and in that case the service is handed
				// the new list below.
				boolean audioServicePlaylistIsSame = audioService != null
						&& (audioService.getPlaylist() == null 
							|| audioService.getPlaylist().isSameList(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	
	        	// The loaded playlist comes from the manager's static slot. It gets the stored
	        	// modes, is synced into the service and shown, and is then saved back.
	        	Playlist playlistFromService = Audio462576_PlaylistManager.getCurrentPlaylist();
				if (playlistFromService != null) {
					playlist = playlistFromService;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Only the loaded branch saves here; for expansion, expandPlaylist asks the
					// manager to save through SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (audioServicePlaylistIsSame) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					
					refreshPlaybackUi();
					
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.music.newpunjabisongs.Audio462576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the list is expanded from resources instead.
				expandPlaylist();
			}
			else if ("com.music.newpunjabisongs.Audio462576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioServicePlaylistIsSame = (audioService != null
						&& (audioService.getPlaylist() == null 
							|| audioService.getPlaylist().isSameList(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	
	        	Playlist playlistFromService = Audio462576_PlaylistManager.getCurrentPlaylist();
				if (playlistFromService != null) {
					playlist = playlistFromService;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (audioServicePlaylistIsSame) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner stops even when the manager supplied no playlist.
				stopRefreshAnimation();
			}
			else if ("com.music.newpunjabisongs.Audio462576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.music.newpunjabisongs.Audio462576.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING has an effect, stopping the spinner. The status must
					// name a PlaylistStatus, or valueOf throws.
					PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.music.newpunjabisongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles cache records with files and playback in the background. For each playlist item
	 * in the cache, a record marked downloaded loses the mark when its file is missing or caching
	 * is disabled. A DOWNLOADED state without the mark gains it when the file exists and falls
	 * back to NONE otherwise. The result tells onPostExecute whether the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Audio462576 activity;

		@Override
		protected Object doInBackground(Object... params) {
			// Without a playlist or a cache service nothing is checked, and false is returned.
			if (activity.playlist == null || activity.cacheService == null) {
				return Boolean.valueOf(false);
			}

			boolean changed = false;

			// With caching disabled, every downloaded record counts as missing its file, so each
			// one is unmarked.
			boolean keepCache = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownload();

			// With a service, playback state is reconciled too. currentItem is AudioItem.empty()
			// when the service holds another list, so no row counts as current.
			if (activity.audioService != null) {
				boolean playlistMatchesServicePlaylist = 
						activity.playlist.isSameList(activity.audioService.getPlaylist());
				AudioItem currentItem = playlistMatchesServicePlaylist? 
						activity.audioService.getCurrentItem(): 
						AudioItem.empty();

				int n = activity.playlist.size();
				// Cancellation is checked before each item, so a cancel stops the scan at the next
				// item.
				for (int i = 0; i < n && !isCancelled(); ++i) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String uri = audioItem.uri;

					boolean isCurrentItem = audioItem.matches(currentItem);
	
					if (activity.cacheService.isInCache(uri)) {
						CacheItem item = activity.cacheService.getItem(uri);
						if (item.downloaded) {
							boolean fileIsInCache = (keepCache 
									&& activity.cacheService != null 
									&& item.fileName != null 
									&& item.fileName.length() > 0
									&& new File(activity.cacheService.getFilePath(item.fileName)).exists());
							if (!fileIsInCache) {
								activity.cacheService.setItemDownloaded(uri, false);

								changed = true;
							}
						}
						else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileIsInCache = (keepCache 
									&& activity.cacheService != null 
									&& item.fileName != null 
									&& item.fileName.length() > 0
									&& new File(activity.cacheService.getFilePath(item.fileName)).exists());
							if (fileIsInCache) {
								activity.cacheService.setItemDownloaded(uri, true);
							}
							else {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
	
						// Queued items start downloading when auto-download is on. Items shown as
						// playing or streaming that are no longer current become STOPPED.
						CacheItem.CacheState state = item.state;
						if (autoDownload && state == CacheItem.CacheState.QUEUED) {
							if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
								activity.cacheService.downloadFile(audioItem.uri);
							}
						}
						else if (state == CacheItem.CacheState.PLAYING 
								|| state == CacheItem.CacheState.STREAMING) {
							if (!playlistMatchesServicePlaylist || !isCurrentItem) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
	
								changed = true;
							}
						}
					}
					
					// The current item's state is then set from the service: STREAMING or PLAYING
					// while playing, PAUSED while paused.
					if (playlistMatchesServicePlaylist && isCurrentItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
							}
							else {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							}

							changed = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							
							changed = true;
						}
					}
				}
			}
			else {
				// Without a service only the file checks run; a downloaded record whose file is
				// present is skipped.
				int n = activity.playlist.size();
				for (int i = 0; i < n && !isCancelled(); ++i) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String uri = audioItem.uri;

					if (activity.cacheService.isInCache(uri)) {
						CacheItem item = activity.cacheService.getItem(uri);

						if (item.downloaded) {
							boolean fileIsInCache = (keepCache 
									&& activity.cacheService != null 
									&& item.fileName != null 
									&& item.fileName.length() > 0
									&& new File(activity.cacheService.getFilePath(item.fileName)).exists());
							if (fileIsInCache) {
								continue;
							}

							activity.cacheService.setItemDownloaded(uri, false);

							changed = true;
						}
						else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileIsInCache = (keepCache 
									&& activity.cacheService != null 
									&& item.fileName != null 
									&& item.fileName.length() > 0
									&& new File(activity.cacheService.getFilePath(item.fileName)).exists());
							if (fileIsInCache) {
								activity.cacheService.setItemDownloaded(uri, true);
							}
							else {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rows redraw only after a finished, uncancelled run that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
