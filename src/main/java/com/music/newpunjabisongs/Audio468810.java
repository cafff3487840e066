/*
 * Shows the track list in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService that it commands with startService
 * intents. The playlist is either built straight from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio468810_PlaylistManager, which answers with local broadcasts handled
 * by PlaylistManagerReceiver. onStart binds the player service and registers three receivers;
 * onStop saves, unbinds and unregisters them. The playlist field is shared by the activity, its
 * adapter and the service, and isCurrentPlaylist decides whether service events concern this list.
 * Context menu entries set a track as ringtone, notification or alarm sound behind two permission
 * steps, share it, show its info in dialogs filled by background tasks, or work with the cache
 * service.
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

import java.io.File;
import java.io.IOException;

/**
 * Main activity for the Audio template.
 */
public class Audio468810 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Playlist file name handed to the playlist manager for load, save and expand, and to the load
   * intent built when a track is downloaded and played; all of them must use the same name so a
   * saved list can be read back.
   */
  private static final String AUDIO_LIST_FILE = "Audio468810_playlist.json";
  /**
   * Set as the cache service's current file as soon as the cache connection comes up.
   */
  private static final String CACHE_FILE_NAME = "audio_cache.dat";

  /**
   * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism:
   * DIALOG_GETTING_TRACK_INFO is a spinner shown while an info task runs, and showTrackInfo swaps
   * it for DIALOG_TRACK_INFO once results arrive.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static boolean ADVANCED = true;
  private LocalBroadcastManager broadcastManager;
  /**
   * -1 means not yet set; onCreate then fills it from DefaultTitleProvider, and the share paths
   * pass it to DefaultTitleProvider.getTitle for their fallback text.
   */
  int themeColor = -1;
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, even when no title view exists; it is saved across
   * recreation and compared with R.string.no_track to decide whether the title may be replaced.
   */
  private String statusText;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and row index of a sound request waiting
   * for a permission; -1 means none pending. The permission callbacks read them and every end path
   * resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Static, so one checker serves every instance of this activity; isParentReachable asks it with
   * the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  // Cache service
  private AudioCacheService audioCacheService;
  /**
   * Cache service link: cacheBound follows the cache connection, and pendingConnection is cleared
   * when that service disconnects.
   */
  private boolean cacheBound;
  private AudioCacheApi pendingConnection;
  /**
   * Background reconciliation of cache records; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;

  // Player settings
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * True when the resource track arrays need expanding by the playlist manager; it selects load
   * versus direct build in onCreate, drives reload in onRestart and saving in onStop, and survives
   * recreation through the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Asks for the first track to start once both the playlist and the service exist;
   * onServiceConnected or refreshList consumes it, whichever sees both first.
   */
  private boolean pendingAutoPlay;

  // Audio player service and broadcast receivers
  private AudioService audioService;
  /**
   * Created and registered in onStart and set back to null in onStop; the null checks in onStart
   * keep each receiver registered at most once.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  // Playlist and track list
  private Playlist playlist;
  /**
   * List view and its layout manager; saveListPosition and restoreListPosition read and scroll the
   * layout manager.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Toast for status messages
  @SuppressWarnings("FieldCanBeLocal")
  private Toast toast = null;

  /**
   * Vertical scroll of the info dialog's scroll view, saved in onSaveInstanceState so a recreated
   * dialog scrolls back to the same spot.
   */
  int trackInfoScrollY;

  /**
   * Contents of the track info dialog, written by showTrackInfo and read by onPrepareDialog; they
   * are saved in the instance state so the dialog can be refilled after recreation, and a null or
   * empty field hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Track whose info is being fetched; a non-null value in the saved state means a fetch was in
   * progress. trackInfoTask is that fetch, cancelled by onDestroy or by cancelling the progress
   * dialog.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;

  /**
   * Info dialog layout kept after inflation so onPrepareDialog and onSaveInstanceState can reach
   * its views.
   */
  private View trackInfoView;
  /**
   * Refresh action from the options menu, or null when the menu has none; the refresh animation
   * methods skip the action view while it is null.
   */
  private MenuItem refreshMenuItem;

  // Connection state
  private boolean retainingInstance;
  /**
   * serviceBound follows the audio connection and is also cleared in onStop; bindRequested stops
   * onStart from issuing a second bindService while one is outstanding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * refreshActionNeeded decides whether the options menu keeps the refresh item; progressWhenReady
   * records an animation request made before that item existed, so onCreateOptionsMenu can start
   * it later.
   */
  private boolean refreshActionNeeded;
  private boolean progressWhenReady;

  // Current settings
  private int accentColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is reset to
   * -1 after one play so it fires once.
   */
  private int autoPlayTrack = -1;

  // UI item flags
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
   */
  private boolean shareMenuEnabled = true;

  // Dialog state
  boolean showingTrackInfo;
  /**
   * URI compared by isNewHtml: a live item whose URI equals it skips the remote fetch and gets
   * empty info. It is saved under the key "LastBad7Html".
   */
  volatile String lastBadHtml;

  // UI components
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  // UI helpers
  private boolean titleBlinkOn = false;
  /**
   * Each tick flips the current time view between visible and invisible, with titleBlinkOn holding
   * the phase; it is started when playback pauses and stopped by stopTitleBlink, which also forces
   * the view back to visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  /**
   * Created with the activity on the main thread, so runnables posted to it from task callbacks
   * run where dialogs and views may be touched.
   */
  private final Handler handler = new Handler();
  /**
   * Polls the service position once a second while playing and mirrors it in the seek bar and time
   * text; a position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      int seekPosition;

      if (audioService != null) {
        if (seekBar != null) {
          seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }

          // Rescheduling happens only while the service is playing, so the loop ends on pause or
          // stop; updatePlaybackUi starts it again.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private int displayRotation = -1;

  /**
   * Connects the activity to AudioService; on connect it reconciles playlists, refreshes the
   * controls and performs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      // The binder is a ServiceBinder whose serviceRef holds the service; get() can return null,
      // which is why the blocks below check audioService.
      audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

      serviceBound = true;
      // Runs before playlist reconciliation, so the controls reflect whatever the service already
      // holds.
      updatePlaybackUi();

      if (audioService != null) {
        // If currently paused, blink the current time
        if (isCurrentPlaylist()) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      }

      // Set the playlist from the player service, if any
      if ((playlist != null) && (audioService != null)) {
        // Reconciliation: a service without tracks takes this list; a service already on the same
        // list keeps its own instance, which the activity and adapter then adopt so the current
        // index and state match. A service on another list is left as it is.
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSameList(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
        }

        // autoPlayTrack takes precedence over pendingAutoPlay, and both are cleared so the launch
        // request plays only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // Indicators are redrawn from the stored modes, which may differ from what the service held.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      // Stores the bound cache service and points it at the shared cache file before preloading
      // the activity's own cache file.
      audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile(CACHE_FILE_NAME);
      audioCacheService.preload("Audio468810_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Clearing pendingConnection on disconnect leaves no stale connection request behind.
      cacheBound = false;
      pendingConnection = null;
    }
  };

  /////////////////////////////////////////////////////////////////////
  // Activity event handlers

  @Override
  protected String getActivityTitleForAnalytics() {
    // Title reported to analytics, read from the activity title string.
    return getString(R.string.Audio468810_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of possible parent activities, read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint() {
    // Intentionally does nothing
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up controls, list, playlist source, ads and theme colors; playback binding is left to
    // onStart.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio468810_activity_title);
    // Setup playback UI
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // Inflates the music controls stub; with an inflated id of -1 (View.NO_ID) the inflated root
    // keeps the id from its own layout.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View manualCtrlsView = stub.inflate();
      if (manualCtrlsView == null)
        stub.setVisibility(View.GONE);
    }

    // Buttons are looked up only when not already cached, then routed to onClick, which dispatches
    // on view id.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // Set up track list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's size does not depend on adapter contents, which lets RecyclerView skip relayout
    // of itself on data changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Fills the color used for share fallback text only on first creation, while it is still -1.
    if (themeColor == -1)
      themeColor = DefaultTitleProvider.getDefaultTitleId(this);

    // showingInfo becomes true when the saved state held an in-progress info fetch; together with
    // showingTrackInfo it sets the load's maximum age to 0.
    boolean showingInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        showingInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the title shown before recreation instead of waiting for the service to resend
      // it.
      if (statusText != null)
        setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The launch intent may name a track to play automatically.
    Intent launchIntent = getIntent();
    if (launchIntent != null) {
      // Track to play automatically, if any
      autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }

    // Three cases: the manager is already loading or expanding, so only flags and animation are
    // restored; the list is expandable, so the saved file is loaded; otherwise the list is built
    // directly from resource arrays.
    pendingAutoPlay = false;
    if (!Audio468810_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio468810_track_types, R.array.Audio468810_track_files);
      if (playlistExpandable) {
        refreshActionNeeded = true;
        // Maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms normally, and 0 while an info dialog
        // is open or being fetched.
        long maxAge = ((!showingTrackInfo) && (!showingInfo)) ? 24 * 60 * 60 * 1000 : 0;
        loadPlaylist(maxAge);
      }
      else {
        // Builds the list from the file, title, description and type arrays with the stored
        // shuffle and repeat modes and this class as owner, then shows it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio468810/playlist_6";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio468810_track_files, R.array.Audio468810_track_titles, R.array.Audio468810_track_descriptions, R.array.Audio468810_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    }
    else {
      // On a fresh start the flags are computed here; after recreation they were already restored
      // from the saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio468810_track_types, R.array.Audio468810_track_files);
        refreshActionNeeded = playlistExpandable;
      }

      // Keeps the refresh animation running across recreation while an expand is still in
      // progress.
      if (Audio468810_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ads if needed
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Current display rotation, read from the window manager's default display.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
    // -1 asks applyThemeColors to take colors from the toolbar theme.
    applyThemeColors(-1);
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
  public void onPause() {
    super.onPause();
    // Saves list scroll position and playback state whenever the activity leaves the foreground.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable lists, the manager's stored status decides: EXPANDED triggers a fresh expand
    // and returns so no load follows; SAVED reloads the file with a 24-hour maximum age.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio468810_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(24 * 60 * 60 * 1000L);
    }
  }

  private static String getEventAction() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Shows the banner again once delayed ad loading completes.
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancels any info fetch and drops the item and service references before the base class tears
    // down.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Player type is read from PodcastPreferences on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds with a START action intent and player type 0; BIND_AUTO_CREATE creates the service if
    // it is not running.
    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;
        Intent intent = new Intent("com.music.newpunjabisongs.audio.action.START",
                                   null, this, AudioService.class);
        intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // Player events: state, now-playing text, position, track change and errors, all delivered
    // through the local broadcast manager.
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.music.newpunjabisongs.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.music.newpunjabisongs.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.music.newpunjabisongs.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.music.newpunjabisongs.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver,
            audioServiceFilter);
    }

    // Ringtone service results: success and error actions.
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.music.newpunjabisongs.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
    }

    // Playlist manager results: loaded, not loaded, saved, expanded and error.
    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter("com.music.newpunjabisongs.Audio468810.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.music.newpunjabisongs.Audio468810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.music.newpunjabisongs.Audio468810.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.music.newpunjabisongs.Audio468810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.music.newpunjabisongs.Audio468810.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
    }

    // With the service not yet connected this shows the idle state; onServiceConnected refreshes
    // it again.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Saves an expandable list unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      if (!Audio468810_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // onServiceDisconnected is not called for an explicit unbind, so both flags are cleared here;
    // clearing bindRequested lets the next onStart bind again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping cached views makes later calls look them up afresh.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Saves everything onCreate reads back: the item being fetched, dialog flags and contents,
    // refresh flags and the status text.
    if (pendingItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          // The dialog's scroll position is read only while it is showing and its scroll view
          // exists.
          trackInfoScrollY = view.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is retaining this instance; onPause clears the mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflates the options menu, then trims or configures the share and refresh items from the
    // flags.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when refreshActionNeeded; a deferred animation request
    // recorded in progressWhenReady starts here once the item exists.
    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        startRefreshAnimation();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the radio items matching the stored modes: SEQUENTIAL checks shuffle off and any
    // other mode shuffle on; repeat defaults to off, with ONE_TRACK mapping to single and
    // ALL_TRACKS to all.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu shuffleSubMenu = menuItem.getSubMenu();
      if (shuffleSubMenu != null) {
        int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on;
        MenuItem modeItem = shuffleSubMenu.findItem(modeId);
        if (modeItem != null)
          modeItem.setChecked(true);
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu repeatSubMenu = menuItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int modeId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem modeItem = repeatSubMenu.findItem(modeId);
        if (modeItem != null)
          modeItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    // Code 50 comes back from the system write-settings screen; if the permission is now granted
    // the pending request continues to the storage check, otherwise it is dropped.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
            saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
        else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;

    }

    super.onActivityResult(requestCode, resultCode, resultIntent);
  }

  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. They map to
   * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the same mapping used by
   * saveWithStoragePermission. The pending request is cleared on every path.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // An empty grantResults array, as on an interrupted request, skips the action; the pending
        // fields are still cleared after the switch.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /////////////////////////////////////////////////////////////////////
  // Action bar event handlers

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // Items that set handled are consumed here; any other falls through to the base class.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Scrolls to the current track, or reports that none is selected when the index is -1 or
        // no list exists.
        if ((playlist != null) && (playlist.getCurrentIndex() != -1))
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      // The shuffle items leave handled false, so the base class also sees them after the mode
      // changes.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.stop:
        // Stop goes to the service as an intent built from its own stop action and class.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // Saves the scroll position before asking the manager to expand the list again.
        saveListPosition();
        expandPlaylist();
        getEventAction();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share:
        // Share text comes from the service's now-playing text when it has a track, skipping the
        // no_track placeholder and appending a web URI; otherwise from the playlist's current
        // item; otherwise a listening_to line with the default title.
        String sharingNowPlaying = "";

        if ((audioService != null) && audioService.hasTrack()) {
          String song = audioService.getNowPlayingText();
          if ((song != null) && (song.length() > 0) && (!song.equals(getString(R.string.no_track))))
            sharingNowPlaying = getString(R.string.listening_to, song);
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.hasWebUri()) {
            if (sharingNowPlaying.length() > 0)
              sharingNowPlaying += " ";
            sharingNowPlaying += audioItem.uri;
          }
        }

        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          sharingNowPlaying = describeTrack(playlist.getCurrentItem());
        }

        if (sharingNowPlaying.length() == 0) {
          sharingNowPlaying = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, themeColor));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharingNowPlaying);
        startActivity(sendIntent);

        handled = true;
        break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /////////////////////////////////////////////////////////////////////
  // ItemClickListener interface methods

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored; any other position starts that track.
    if (position < 0)
      return;
    playTrack(position);

    getEventAction();
    getActivityTitleForAnalytics();
  }

  /////////////////////////////////////////////////////////////////////
  // ContextMenuListener interface methods

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Group ids encode the action (1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
    // track info) and the item id carries the row position; onContextItemSelected decodes both.
    // The ringtone entry also needs telephony.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /////////////////////////////////////////////////////////////////////
  // OnClickListener interface methods

  @Override
  public void onClick(View view) {
    int itemId;

    // Dispatches control clicks by view id; a null view is ignored.
    if (view != null) {
      itemId = view.getId();

      // Check if the Play button was pressed
      if (itemId == R.id.play) {
        // Check if the audio server is available
        if (audioService != null) {
          // Play first hands this list to the service so it plays it; the track index is the
          // list's current index, or 0 without a list.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventAction();
          getActivityTitleForAnalytics();
        }
      }
      else if (itemId == R.id.pause) {
        // Check if the audio server is available
        if (audioService != null) {
          // Pause playback
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (itemId == R.id.stop) {
        // Check if the audio server is available
        if (audioService != null) {
          // Stop playback
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }

      else if (itemId == R.id.prev) {
        // Go back to the previous track
        if (isCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

      else if (itemId == R.id.next) {
        // Advance to the next track
        if (isCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

      else if (itemId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }

      else if (itemId == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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
      }
    }
  }

  /////////////////////////////////////////////////////////////////////
  // Context menu events

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Decodes the group id set in onCreateContextMenu and the item id holding the row position; an
    // item id of -1 goes to the base class.
    boolean success = true;
    int groupId;

    int itemId = item.getItemId();
    if (itemId != -1) {
      groupId = item.getGroupId();
      switch (groupId) {
        case 1:
          // Sound requests pass two gates: write-settings first (requestWriteSettingsPermission,
          // then onActivityResult with code 50), then storage (saveWithStoragePermission, possibly
          // onRequestPermissionsResult), ending in setRingtone.
          if (ringtoneEnabled) {
            if (canWriteSettings())
              saveWithStoragePermission(1, itemId);
            else
              requestWriteSettingsPermission(1, itemId);
          }
          break;

        case 2:
          if (notificationEnabled) {
            if (canWriteSettings())
              saveWithStoragePermission(2, itemId);
            else
              requestWriteSettingsPermission(2, itemId);
          }
          break;

        case 3:
          if (alarmEnabled) {
            if (canWriteSettings())
              saveWithStoragePermission(3, itemId);
            else
              requestWriteSettingsPermission(3, itemId);
          }
          break;

        case 4:
          if (shareEnabled) {
            // Sharing a row uses describeTrack, with the default-title fallback when the
            // description is empty; errors are reported as toasts and no intent is sent.
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String sharingNowPlaying = describeTrack(audioItem);
                if (sharingNowPlaying.length() == 0) {
                  sharingNowPlaying = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharingNowPlaying);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (intent != null)
              startActivity(intent);
          }
          break;

        // Stores the item, then shows the progress dialog; onPrepareDialog for that dialog starts
        // the actual fetch.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        // Download then play: the play intent carries track index, player type, playlist id,
        // manager prefix, optional title and a PendingIntent that reloads the list; the cache
        // service fires it when the download completes. Live or non-downloadable items are
        // skipped.
        case 11:
          // Download the track, then play it
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
              // RequestCodes.next() gives each PendingIntent its own request code, so the two do
              // not resolve to one shared PendingIntent.
              int requestId = RequestCodes.next();
              Playlist audioList = playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.music.newpunjabisongs.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
              if (audioList != null)
                playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_ID", audioList.id);
              playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_MANAGER_PREFIX", Audio468810_PlaylistManager.getActionPrefix());
              if ((title != null) && (!title.isEmpty()))
                playIntent.putExtra("com.music.newpunjabisongs.extra.TITLE", title);
              Intent serviceIntent = Audio468810_PlaylistManager.buildLoadIntent(this, AUDIO_LIST_FILE);
              playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
              if (pendingIntent != null) {
                // A bound cache service is called directly; otherwise the same request is sent as
                // a DOWNLOAD intent with autoplay set.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                }
                else {
                  Intent downloadIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
                getEventAction();
                getActivityTitleForAnalytics();
              }
              else
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
          break;

        // Download only: the same conditions as above, with autoplay false when sent as an intent.
        case 12:
          // Download the track
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(audioItem.uri);
              }
              else {
                Intent intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        // Cancelling works only through a bound cache service; there is no intent fallback.
        case 13:
          // Cancel the download
          if (playlist != null) {
            if (audioCacheService != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
                audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Both groups simply play the row.
        case 14:
        case 15:
          playTrack(itemId);
          getEventAction();
          getActivityTitleForAnalytics();
          break;

        // Pause is sent only when the service plays this list and the row is its current track.
        case 16:
          // Pause
          if ((audioService != null) && (playlist != null)) {
            boolean ok = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
            if (ok) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case 17:
          // Stop
          if ((audioService != null) && (playlist != null)) {
            boolean ok = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
            if (ok) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        // On the current track, seeks the service to 0 and resets the cached size; on any other
        // row, only resets the cached size. The list is redrawn when either path ran.
        case 18:
          // Rewind to the start
          if ((audioService != null) && (playlist != null)) {
            boolean found = false;
            boolean ok = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
            if (ok) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
              found = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(itemId), 0);
              found = true;
            }
            if (found) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;

        // Deletes the downloaded copy through the bound cache service, or with a DELETE intent
        // when it is not bound.
        case 19:
          // Delete the downloaded file
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteDownload(audioItem.uri);
              }
              else {
                Intent intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;

        // Unknown groups return the base class result directly.
        default:
          return super.onContextItemSelected(item);
      }
    }
    else
      success = super.onContextItemSelected(item);
    return success;
  }

  /**
   * Creates the info dialog or the progress dialog; content is filled later in onPrepareDialog,
   * which runs on every show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder dialogBuilder;
    Dialog dialog;
    final ProgressDialog progress;

    switch (id) {
      case DIALOG_TRACK_INFO:
        // No parent is given because the view becomes the dialog's content rather than part of the
        // activity layout.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialogBuilder = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = dialogBuilder.create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // The cancel listener stops the fetch and removes the dialog so the next showDialog builds
        // a fresh one.
        dialog = progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Fills the info dialog from the stored fields, or starts the info fetch for the progress
    // dialog.
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // The title falls back to track_has_no_title; every other section shows its heading, line
        // and text when its field is non-empty and hides all three otherwise.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                  trackInfoTitle :
                  getString(R.string.track_has_no_title);
              textView.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View separator = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
              if (heading != null)
                heading.setVisibility(View.VISIBLE);
              if (separator != null)
                separator.setVisibility(View.VISIBLE);
              if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null)
                heading.setVisibility(View.GONE);
              if (separator != null)
                separator.setVisibility(View.GONE);
              if (textView != null)
                textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
              if (heading != null)
                heading.setVisibility(View.VISIBLE);
              if (separator != null)
                separator.setVisibility(View.VISIBLE);
              if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null)
                heading.setVisibility(View.GONE);
              if (separator != null)
                separator.setVisibility(View.GONE);
              if (textView != null)
                textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
              if (heading != null)
                heading.setVisibility(View.VISIBLE);
              if (separator != null)
                separator.setVisibility(View.VISIBLE);
              if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null)
                heading.setVisibility(View.GONE);
              if (separator != null)
                separator.setVisibility(View.GONE);
              if (textView != null)
                textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
              if (heading != null)
                heading.setVisibility(View.VISIBLE);
              if (separator != null)
                separator.setVisibility(View.VISIBLE);
              if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null)
                heading.setVisibility(View.GONE);
              if (separator != null)
                separator.setVisibility(View.GONE);
              if (textView != null)
                textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
              if (heading != null)
                heading.setVisibility(View.VISIBLE);
              if (separator != null)
                separator.setVisibility(View.VISIBLE);
              if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after the text has been laid out; scrolling
                // earlier would be limited by the old content height.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if (heading != null)
                heading.setVisibility(View.GONE);
              if (separator != null)
                separator.setVisibility(View.GONE);
              if (textView != null)
                textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // Fetch choice: a live item with a new URI uses RemoteInfoTask; a live item matching
        // lastBadHtml shows empty info at once; a non-asset file uses StreamInfoTask; an asset
        // uses AssetInfoTask on an opened file descriptor.
        AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLive()) {
            if (isNewHtml(item.uri)) {
              pendingItem = item;
              AudioTrackListener listener = new AudioTrackListener(this, item);
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(item, TrackInfo2.empty());
            }
          }
          else {
            pendingItem = item;
            TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);
            if (!item.isAsset()) {
              StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
            }
            else {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
              trackInfoTask = assetInfoTask;
              try {
                String file = item.uri;
                // Asset paths are prefixed by the playlist folder when it is non-empty: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                String dir = (playlist != null) ? playlist.folder : null;
                if ((dir != null) && (!"".equals(dir)))
                  file = dir + "/" + file;
                AssetFileDescriptor afd = getAssets().openFd(file);
                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
              }
              catch (IOException ioe) {
                // If the asset cannot be opened, the fetch state is cleared and a reset task is
                // posted to the handler.
                ioe.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null)
                  handler.post(new ResetTrackInfoTask(this, item));
              }
            }
          }
        }
        else {
          // No track selected; report that no information is available
          if (handler != null)
            handler.post(new TrackInfoFailedTask(this));
        }
        break;
    }
  }

  /////////////////////////////////////////////////////////////////////
  // BroadcastReceiver implementations

  /**
   * Provides an object that subscribes to audio events.
   *
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Mirrors player service events in the controls and list while the service plays this
     * activity's list.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore broadcasts unless the service is playing this playlist
      if (!isCurrentPlaylist())
        return;

      if ("com.music.newpunjabisongs.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.music.newpunjabisongs.extra.STATE");
        intent.getIntExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws on a missing or unknown name, so the state extra must always name a
        // PlaybackState.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          // Stopped resets the bar and time, shows the play button and ends blinking; the title is
          // cleared unless it shows the no_track placeholder.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              setTrackTitle("");
            break;

          // Preparing already shows the pause button and resets progress, taking the title from
          // the service.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          // Playing refreshes the whole control area, which also restarts the progress updater.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;

          case Paused:
            updatePlayPauseButtons(false);

            // Start blinking the current time
            if (blinkTimer != null)
              blinkTimer.start();
            break;

          default:
            break;
        }

        // Every state change redraws the list so row indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.music.newpunjabisongs.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the bar and time text only when a seek bar is cached.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.music.newpunjabisongs.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the no_track placeholder; while stopped, a non-placeholder title
        // is blanked.
        String nowPlaying = intent.getStringExtra("com.music.newpunjabisongs.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying == null) || (nowPlaying.length() == 0))
          nowPlaying = getString(R.string.no_track);
        else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.music.newpunjabisongs.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.music.newpunjabisongs.broadcast.ERROR".equals(action)) {
        // Errors replace the title with the service's message when one is given.
        String errorMessage = intent.getStringExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.music.newpunjabisongs.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlists the manager has loaded or expanded, and stops the refresh animation when an
   * expand ends or fails.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.music.newpunjabisongs.Audio468810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        final Playlist loadedPlaylist;
        boolean serviceBusy;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Computed before the list is replaced: true when the service has no list or plays the old
        // one, which decides below whether it must switch to the new instance.
        serviceBusy = ((audioService != null) && (
          ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameList(playlist)))));

        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();

        // The loaded list takes the stored shuffle and repeat modes, is synced into the service,
        // shown and saved again.
        loadedPlaylist = Audio468810_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();

          // Make sure the service uses the loaded playlist
          if (serviceBusy) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          updatePlaybackUi();

          // If currently paused, blink the current time
          if ((audioService != null) && isCurrentPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null)
                blinkTimer.start();
            }
          }
        }
      }
      else if ("com.music.newpunjabisongs.Audio468810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Without a usable saved file the list is expanded from resources.
        expandPlaylist();
      }
      else if ("com.music.newpunjabisongs.Audio468810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final Playlist loadedPlaylist;
        boolean serviceBusy;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        serviceBusy = ((audioService != null) && (
          ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameList(playlist)))));

        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();

        loadedPlaylist = Audio468810_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Make sure the service uses the expanded playlist
          if (serviceBusy) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.music.newpunjabisongs.Audio468810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.music.newpunjabisongs.Audio468810.PlaylistManager.broadcast.ERROR".equals(action)) {
        PlaylistStatus status;
        String statusName;

        // The status extra is parsed with valueOf; only ERROR_EXPANDING needs handling, by
        // stopping the animation.
        statusName = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /////////////////////////////////////////////////////////////////////
  // Cache sync class

  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, since doInBackground dereferences it at once.
     */
    Audio468810 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] parms) {
      // Runs off the main thread, reconciling cache records with files on disk and the player's
      // state, and returns whether anything changed.
      boolean changed = false;

      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        boolean allow = CacheSettings.isCacheEnabled();
        boolean queue = CacheSettings.isAutoDownload();

        if (activity.audioService != null) {
          // When the service plays another list, AudioItem.empty() stands in as the current track
          // and isPlaylist stays false, so no row is treated as current.
          boolean isPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
          AudioItem currentTrack = (isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
          boolean isCurrent;

          int length = activity.playlist.size();
          for (int i = 0; i < length; i++) {
            // Each iteration checks cancellation so onStop can end the loop early.
            if (isCancelled())
              break;

            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              isCurrent = audioItem.matches(currentTrack);
              // Record rules: downloaded but the file is missing or caching is off clears the
              // flag; state DOWNLOADED without the flag sets it if allowed and the file exists,
              // otherwise resets to NONE.
              if (activity.audioCacheService.isInCache(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if ((!allow) || (!activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if ((allow) && (activity.cachedFileExists(cacheItem.fileName)))
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  else
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, queued entries that can still be fetched start
                // downloading; PLAYING or STREAMING entries that are not the current track become
                // STOPPED.
                if ((queue) && (cacheState == CacheItem.CacheState.QUEUED)) {
                  // It's queued but not downloading
                  if ((audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                    // It can still be downloaded, so start downloading it
                    activity.audioCacheService.downloadFile(audioItem.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                  if ((!isPlaylist) || (!isCurrent)) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current track's record takes STREAMING, PLAYING or PAUSED from the player; any
              // other player state skips via continue and leaves changed as it was.
              if ((isPlaylist) && (isCurrent)) {
                if (activity.audioService.isPlaying())
                  activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                else if (activity.audioService.isPaused())
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                else
                  continue;
                changed = true;
              }
            }
          }
        }

        else {
          // Player service is not available

          int length = activity.playlist.size();
          // Without a player service only the file consistency rules run.
          for (int i = 0; i < length; i++) {
            if (isCancelled())
              break;

            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.isInCache(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if ((!allow) || (!activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if ((allow) && (activity.cachedFileExists(cacheItem.fileName)))
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  else
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
              }
            }
          }
        }
      }

      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Object result) {
      // The list is redrawn only when the task was not cancelled and reported a change.
      Boolean changed = (Boolean) result;

      if ((!isCancelled()) && (changed)) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /////////////////////////////////////////////////////////////////////
  // Methods

  // Utility methods

  private String describeTrack(AudioItem audioItem) {
    // Builds share text: a title, with artist, album and year in parentheses when present and a
    // web URI appended, for example "Song (Artist, Album)"; with no title, the URI alone; the
    // result is wrapped in listening_to.
    String sharingNowPlaying = "";
    String song = (audioItem != null) ? audioItem.title : null;

    if ((song != null) && (song.length() > 0)) {
      String artist = audioItem.artist;
      String album = audioItem.album;
      String year = audioItem.year;
      boolean haveArtist = ((artist != null) && (artist.length() > 0));
      boolean haveAlbum = ((album != null) && (album.length() > 0));
      boolean haveYear = ((year != null) && (year.length() > 0));
      if (haveArtist || haveAlbum || haveYear)
        song = get(song, haveArtist, artist, haveAlbum, album, haveYear, year);
      if (audioItem.hasWebUri()) {
        if (song.length() > 0)
          song += " ";
        song += audioItem.uri;
      }
      sharingNowPlaying = song;
    }

    else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
      sharingNowPlaying = audioItem.uri;

    sharingNowPlaying = getString(R.string.listening_to, sharingNowPlaying);
    return sharingNowPlaying;
  }

  /**
   * Joins the present parts with ", " inside parentheses: artist and year alone give "Song
   * (Artist, Y)", album alone gives "Song (Album)".
   */
  private String get(String song, boolean haveArtist, String artist, boolean haveAlbum, String album, boolean haveYear, String year) {
    song += " (";
    if (haveArtist) {
      song += artist;
      if (haveAlbum)
        song += ", " + album;
      if (haveYear)
        song += ", " + year;
    }
    else if (haveAlbum) {
      song += album;
      if (haveYear)
        song += ", " + year;
    }
    else if (haveYear)
      song += year;
    song += ")";
    return song;
  }

  private boolean cachedFileExists(String fileName) {
    // False without a bound cache service or with a null or empty name; otherwise checks the path
    // the cache service gives for the name.
    return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName)).exists()));
  }

  /**
   * -1 means take the primary text color of the toolbar theme; without a toolbar theme accentColor
   * keeps its previous value. The secondary color derives from the accent through the same theme.
   */
  private void applyThemeColors(int atcPrimaryColor) {
    if (atcPrimaryColor == -1) {
      // No color given; take it from the toolbar theme, if we have one
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        atcPrimaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
        accentColor = atcPrimaryColor;
      }
    }
    else
      accentColor = atcPrimaryColor;

    secondaryColor = accentColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      // We have a toolbar theme
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
    }

    // Playback UI
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    TextView trackNameView = (TextView) findViewById(R.id.track_title);
    if (trackNameView != null)
      trackNameView.setTextColor(accentColor);
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setTextColor(accentColor);

    ImageView skipBackView = (ImageView) findViewById(R.id.prev);
    if (skipBackView != null)
      skipBackView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    ImageView skipForwardView = (ImageView) findViewById(R.id.next);
    if (skipForwardView != null)
      skipForwardView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicatorView != null)
      shuffleIndicatorView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
    ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicatorView != null)
      repeatIndicatorView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setTextColor(accentColor);
  }

  /**
   * From Android M the app needs the write-settings grant to change system sounds; earlier
   * releases grant it implicitly.
   */
  private boolean canWriteSettings() {
    boolean can;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      can = Settings.System.canWrite(this);
    }
    else
      can = true;
    return can;
  }

  /**
   * Records the request before checking storage permission so the permission callback can finish
   * it. Request codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
   * TYPE_ALARM.
   */
  @SuppressWarnings("SameParameterValue")
  private void saveWithStoragePermission(int requestCode, int position) {
    // Check that we have permission to write to storage
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, a confirm dialog comes first and OK requests the permission;
      // cancel or the negative button drop the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                              switch (buttonId) {
                                case DialogInterface.BUTTON_POSITIVE:
                                  // Reads pendingRequestCode at click time, so the permission
                                  // result returns to onRequestPermissionsResult with the same 1–3
                                  // code.
                                  ActivityCompat.requestPermissions(Audio468810.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                  break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                            }
                          }
        );
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else {
      // Already granted: acts at once and clears the pending request.
      switch (requestCode) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Records the request, then offers the system write-settings screen for this package; its result
   * returns to onActivityResult with code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                          switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.music.newpunjabisongs"));
                              startActivityForResult(intent, 50);
                              break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                        }
                      }
    );
  }

  /**
   * One listener handles both buttons and must switch on the button id; cancelling the dialog goes
   * to the separate cancel listener.
   */
  private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
    .setPositiveButton(android.R.string.ok, clickListener)
    .setNegativeButton(android.R.string.cancel, clickListener)
    .setOnCancelListener(cancelListener)
    .create()
    .show();
  }

  /**
   * Without a refresh item yet, progressWhenReady is set so onCreateOptionsMenu starts the
   * animation once the item exists.
   */
  private void startRefreshAnimation() {
    boolean needNotify = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      needNotify = false;
    }
    progressWhenReady = needNotify;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * True for a non-null URI that differs from the last one recorded in lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    return ((html != null) && (!html.equals(lastBadHtml)));
  }

  /**
   * Called when an info fetch ends; work is posted to the handler so dialog and field changes
   * happen on the main thread.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String title, shoutcast;
          // TrackInfo2.empty() is compared by identity; null or that object gives the plain title
          // and no stream section.
          if (info == null || (info == TrackInfo2.empty())) {
            title = item.title;
            shoutcast = "";
          }
          else {
            String separator = System.getProperty("line.separator");
            // With a stream title the dialog title becomes the track title, a blank line, then the
            // stream title.
            title = (info.getStreamTitle().length() > 0) ? (item.title + separator + separator + info.getStreamTitle()) : item.title;
            // The stream section lists status (online when status is non-zero), current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
          }
          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * One Toast instance is reused, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Audio player interaction methods

  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands a new list to the service, keeping its current track: the service's index is kept if
    // it still points at the playing item, otherwise the item is found by identity, then by URI.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        if (!servicePlaylist.sameAs(playlist)) {
          // A service playing an unrelated list is left untouched, and nothing is set into it.
          if (!servicePlaylist.isSameList(newPlaylist))
            return;

          // See if the currently playing item is still at the same position
          int trackIndex = servicePlaylist.getCurrentIndex();
          // Example: the playing item sits at index 4 in the service list but at 6 in the new one;
          // getItem(4) no longer matches, indexOf finds 6, and 6 becomes the new current index.
          if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            // Otherwise look the current item up in the new playlist
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              trackIndex = newPlaylist.indexOf(audioItem);
              if (trackIndex == -1)
                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
            }
            else
              trackIndex = -1;
          }

          // Make sure the track index is valid
          if (newPlaylist.isValidIndex(trackIndex))
            newPlaylist.setCurrentIndex(trackIndex);
        }

        // Set the current player state
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Set the new playlist into the player service
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Rebuilds the control area from the service: active controls when it plays this list, idle
   * controls otherwise.
   */
  private void updatePlaybackUi() {
    int seekPosition;

    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when no title view is cached or the current
          // status is missing or the placeholder, so an error message stays visible.
          if (trackTitleView == null || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          seekPosition = audioService.getPosition();
          if (seekPosition != -1)
            seekBar.setProgress(seekPosition);
          else
            seekBar.setProgress(0);

          if (seekPosition != -1)
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          else
            setCurrentTimeText("0:00");

          int totalTime = audioService.getDuration();
          if (totalTime != -1)
            setTotalTimeText(TimeFormatter.format(totalTime));
          else
            setTotalTimeText("0:00");
          // Starts the once-a-second progress loop while playing.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
          seekBar.setProgress(0);

        // User drags seek the service only when it plays this list, but the time text follows the
        // thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              // Inform the service about the new position
              if (isCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // Idle state: disabled bar, zero times, the no_track title, no blinking and a redrawn
        // list.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible; pause shows only when playing and the service plays
   * this list.
   */
  private void updatePlayPauseButtons(boolean nowPlaying) {
    boolean playing = nowPlaying && isCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the secondary color, SHUFFLE keeps the current icon in
   * the accent color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;

        case SHUFFLE:
          color = accentColor;
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon and ALL_TRACKS
   * the repeat icon, both in the accent color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      int color;
      switch (mode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity list and the service's list, shuffling each when switching to
   * SHUFFLE, then stores it under "PLAYLIST_MODE".
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null) {
      // The service list takes the mode even when it is a different list from the activity's.
      servicePlaylist.shuffleMode = mode;
      // Don't shuffle the service's playlist again if it already follows ours
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
        servicePlaylist.shuffle();
    }

    updateShuffleIndicator(mode);

    // commit() writes synchronously, so the stored mode is in place before any later read.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Applies the mode to service and list, redraws the indicator and stores it under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  // Playlist management methods

  private void setTrackTitle(String title) {
    // statusText is updated even when no title view exists, so later checks see the intended
    // title.
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Hands the manager an empty list built with name, modes and owner, then sends an EXPAND intent
   * with the resource array ids and the file name; the result comes back as PLAYLIST_EXPANDED or
   * ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.music.newpunjabisongs.Audio468810.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio468810_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio468810/playlist_6";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio468810_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468810_track_files);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468810_track_titles);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468810_track_descriptions);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468810_track_types);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", AUDIO_LIST_FILE);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Asks the manager to read the saved file if it is younger than the given age; the answer is
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.music.newpunjabisongs.Audio468810.PlaylistManager.action.LOAD", null, this, Audio468810_PlaylistManager.class);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", AUDIO_LIST_FILE);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The list must be placed in the manager's static slot before the SAVE intent runs, since the
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.music.newpunjabisongs.Audio468810.PlaylistManager.action.SAVE", null, this, Audio468810_PlaylistManager.class);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", AUDIO_LIST_FILE);
    Audio468810_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Stops blinking only when a current time view is cached, forcing it visible so it does not stay
   * hidden.
   */
  private void stopTitleBlink() {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only when the service exists and plays a list that isSameList with this activity's.
   */
  private boolean isCurrentPlaylist() {
    return ((audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist())));
  }

  private boolean hasTelephony() {
    TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
    return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Live streams and devices without external storage are refused with a message. A ringtone
   * (RingtoneManager.TYPE_RINGTONE) also needs telephony.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    // Checks in order: external storage mounted, list present, valid row, not live, and telephony
    // for ringtones only; each failure shows its own toast.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex))
          audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          if (!audioItem.type.isLive()) {
            if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
              Intent intent = new Intent(Audio468810.this, SetRingtoneService.class);
              intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              // SetRingtoneService receives the item, the playlist folder and the ringtone type;
              // its result returns as a local broadcast.
              startService(intent);
            }
            else
              Toast.makeText(Audio468810.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio468810.this, message, Toast.LENGTH_LONG).show();
          }
        }
        else
          Toast.makeText(Audio468810.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(Audio468810.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(Audio468810.this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws for any type other than RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  @SuppressWarnings({"SameParameterValue", "ConstantConditions"})
  private String getRingtoneTypeName(int ringtoneType) {
    // Maps a RingtoneManager type to its display name for the error messages.
    int nameId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(nameId);
  }

  /**
   * Sets the list's index first, then reads the row through the adapter; playback starts only with
   * a connected service.
   */
  private void playTrack(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(position) : null;
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", position);

        // First start the service, then bind to it
        startService(intent);

        // Dropping the cached title view makes the next title update look it up again.
        trackTitleView = null;
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
          updatePlaybackUi();
      }
    }
  }

  private SharedPreferences getPrefs() {
    // Named preference file holding the shuffle and repeat modes, separate from the per-activity
    // preferences used for list position.
    return getSharedPreferences("com.music.newpunjabisongs.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

    return mode;
  }

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

    return mode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Stored preference first; the list's mode, then the service's, then OFF apply only when
    // loading returned null.
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Same order as getRepeatMode, ending in SEQUENTIAL.
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void restoreListPosition() {
    // Reads from getPreferences, the activity's own preference file, with position 0 as default.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // First fully visible row, or 0 when none is fully visible; playback state and current track
      // are stored alongside.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", listIndex);
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * Creates the adapter on first use with this activity as all three listeners, otherwise swaps
   * the list in, then restores scroll position.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
                                                  this,
                                                  this,
                                                  playlist,
                                                  R.layout.audio_list_row_audio468810));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null)) {
      // A pending auto-play starts only when the service is stopped, or paused on another list;
      // the request is cleared either way.
      if (autoPlayTrack >= 0) {
        boolean match = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !match)) {
          playTrack(autoPlayTrack);
        }
        pendingAutoPlay = false;
        autoPlayTrack = -1;
      }
      else if (pendingAutoPlay) {
        boolean match = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !match)) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  // Theme/toolbar functions

  @Override
  protected void onToolbarSwatchReady(int mainThemeColor, int toolbarThemeColor) {
    // -1 means no main theme color; otherwise the control panel takes it as background. Colors are
    // reapplied from the toolbar theme color in both cases.
    if (mainThemeColor != -1) {
      toolbarColor = mainThemeColor;
      LinearLayout topPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (topPanel != null)
        topPanel.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(toolbarThemeColor);
  }

  @Override
  protected void setContentView() {
    // Layout holding the controls stub, the list and the ad container.
    setContentView(R.layout.audio_main);
  }
}
