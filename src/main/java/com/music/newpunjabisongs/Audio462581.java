/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives a bound AudioService by sending it start-service intents. The
 * playlist is either built straight from resource arrays in onCreate or loaded and expanded by
 * Audio462581_PlaylistManager. The manager's results come back through PlaylistManagerReceiver and
 * are handed to the service by syncWithService. Local broadcasts from the service update the
 * title, seek bar, play/pause buttons and a blinking time display; onStart binds the service and
 * registers these receivers, and onStop undoes both. Context-menu actions set ringtones through
 * SetRingtoneService after write-settings and storage permission checks, share track text, show
 * track-info dialogs and drive downloads in AudioCacheService. Shuffle and repeat modes are kept
 * in shared preferences and take precedence over the playlist's own modes.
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
 * The activity is its own click, item-click and context-menu listener: refreshList passes `this`
 * three times to the PlaylistAdapter, so row taps arrive in onItemClick and long-press menus in
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio462581 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean autoShowControls = true;

  /**
   * Receives the audio service's local broadcasts for the five actions registered in onStart. The
   * receiver lives only between onStart and onStop, so broadcasts sent while the activity is
   * stopped are not seen and refreshControls in onStart has to resynchronise the screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is dropped unless the service is playing the same list as this activity,
      // so playback started from another screen cannot move this seek bar or retitle these
      // controls.
      if (!isPlayingThisPlaylist()) return;
      if ("com.music.newpunjabisongs.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.music.newpunjabisongs.extra.STATE");
        intent.getIntExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws IllegalArgumentException for a string that is not a PlaybackState
        // name and NullPointerException when the STATE extra is missing, so the service must
        // always send a valid constant name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
        switch (playbackState) {
          case Playing: {
            // refreshControls re-reads duration and position from the service, re-arms the
            // one-second progressUpdater and sets the buttons; stopping the blink leaves the time
            // visible while audio plays.
            requireSafePlayerType();
            refreshControls();
            updatePlayButtons(true);
            stopBlink();
            break;
          }
          case Paused: {
            updatePlayButtons(false);
            startBlink();
            break;
          }
          case Stopped: {
            // The title is cleared only when it shows something other than the "no track"
            // placeholder, so a stopped player that never had a track keeps the placeholder
            // instead of going blank.
            resetSeekBar();
            updatePlayButtons(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          }
          case Preparing: {
            // Preparing shows the pause button and a zeroed position before a duration is known,
            // so the user sees playback as started while the track is still being buffered.
            if (audioService != null) setTitleText(audioService.getNowPlayingText());
            updatePlayButtons(true);
            stopBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          }
          default: break;
        }
        // Each state change redraws every row so the adapter can show the current track's new
        // state; the individual changed row is not tracked.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.music.newpunjabisongs.broadcast.POSITION_CHANGED".equals(action)) {
        // POSITION_CHANGED carries the position in the same unit as seekBar's max (the service's
        // duration), and TimeFormatter turns it into the text beside the bar.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.music.newpunjabisongs.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          isSeekLoggingEnabled();
        }
      } else if ("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isMainIndicatingAudioText();
        String nowPlaying = intent.getStringExtra("com.music.newpunjabisongs.extra.NOW_PLAYING_TEXT");
        // A null or empty text becomes the "no track" string; while the service is stopped a real
        // title is replaced by an empty string, matching what the Stopped case does.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlaying = "";
        }
        setTitleText(nowPlaying);
      } else if (!"com.music.newpunjabisongs.broadcast.TRACK_CHANGED".equals(action)
          && "com.music.newpunjabisongs.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitleText(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isAutoplayEnabled();
    }
  }

  /**
   * Background pass that reconciles AudioCacheService records for every playlist item with the
   * files on disk and, when the service is bound, with the service's playback state.
   * doInBackground returns a Boolean saying whether any record changed, and onPostExecute redraws
   * the list only in that case.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground dereferences it first; the task
     * reads the activity's playlist and service fields from its worker thread.
     */
    Audio462581 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // Both cache settings are read once per run, so a change made while the task runs takes
        // effect on the next run.
        boolean keepCache = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownload();
        if (activity.audioService != null) {
          // The service's current item is compared only when the service holds this same list;
          // otherwise AudioItem.empty() is used, so an item in another list with the same URI is
          // not treated as the track now playing.
          boolean tracksMatch = activity.playlist.isSameList(activity.audioService.getPlaylist());
          AudioItem audioItem =
              tracksMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int n = activity.playlist.size();
          // Checking isCancelled each pass lets onStop's cancel(true) end a long scan between
          // items rather than after the whole playlist.
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            String location = item.uri;
            boolean sameAudioItem = item.matches(audioItem);
            if (activity.audioCacheService.isInCache(location)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(location);
              // Check pinned items first and downloaded items second.
              if (cacheItem.downloaded) {
                // A pinned item keeps its downloaded flag only while caching is enabled and its
                // file is still present; if either fails the flag is cleared and the list must be
                // redrawn.
                if (!(keepCache && activity.isCachedFileExisting(cacheItem.fileName))) {
                  activity.audioCacheService.setItemDownloaded(location, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (keepCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                  activity.audioCacheService.setItemDownloaded(location, true);
                } else {
                  activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // Check cache items that are queued, playing or streaming, but no
              // longer should be.
              CacheItem.CacheState state = cacheItem.state;
              // With auto-download on, a QUEUED item is sent to downloadFile only if it is
              // downloadable and not a live stream, since a live stream has no finite file to
              // fetch.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLive()) {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!tracksMatch || !sameAudioItem)) {
                activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current track's status mirrors the service: STREAMING or PLAYING while playing,
            // PAUSED while paused. Any other service state hits continue, which skips the update
            // and does not set changed.
            if (tracksMatch && sameAudioItem) {
              // Update cache item status to PLAYING/PAUSED/STREAMING.
              CacheItem.CacheState state;
              AudioCacheService service;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  service = activity.audioCacheService;
                  state = CacheItem.CacheState.STREAMING;
                } else {
                  service = activity.audioCacheService;
                  state = CacheItem.CacheState.PLAYING;
                }
              } else if (activity.audioService.isPaused()) {
                service = activity.audioCacheService;
                state = CacheItem.CacheState.PAUSED;
              } else {
                continue;
              }
              service.setItemStatus(location, state);
              changed = true;
            }
          }
        } else {
          // Just check if cache files exist.
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;

            String location = item.uri;
            if (activity.audioCacheService.isInCache(location)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(location);
              // First check pinned items, then downloaded ones.
              if (cacheItem.downloaded) {
                if (keepCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setItemDownloaded(location, false);
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (keepCache && activity.isCachedFileExisting(cacheItem.fileName)) {
                  activity.audioCacheService.setItemDownloaded(location, true);
                } else {
                  activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                }
              } else {
                continue;
              }
              changed = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // No redraw when the task was cancelled, nothing changed, or the list view is gone; the
      // Boolean cast matches the boxed value returned by doInBackground.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * A Handler built with no argument uses the looper of the constructing thread, the activity's
   * main thread, so runnables that track-info callbacks post through it run on the UI thread.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Broadcast manager to send/receive local broadcasts from services.
   */
  private LocalBroadcastManager broadcastManager;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not chosen yet; onCreate fills it from DefaultTitleProvider, and the share actions
   * use it to build a fallback title when no track text exists.
   */
  int titleStyle = -1;
  /**
   * Holds the context-menu group of a ringtone request (1 ringtone, 2 notification, 3 alarm) while
   * the user is away on the write-settings screen or a permission dialog; -1 means nothing is
   * pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Holds the track index of the pending ringtone request, paired with pendingRequestCode; every
   * path that finishes or abandons the request resets both to -1.
   */
  private int pendingType = -1;

  private AudioService audioService;
  /**
   * Binding callback for AudioService. On connect it takes the service object from the binder,
   * refreshes the controls and reconciles playlists: if the service holds a non-empty playlist
   * that is the same list, the activity adopts the service's instance so both share one current
   * index; if the service has no tracks, it receives this activity's playlist. A service holding
   * some other non-empty list is left alone.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      refreshControls();
      isSeekLoggingEnabled();
      // Restores the paused-time blink after a rebind, since the Paused broadcast may have been
      // sent while no receiver was registered.
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist != null && newPlaylist.size() != 0) {
          if (playlist.isSameList(newPlaylist)) {
            playlist = newPlaylist;
            audioService.resumePosition = 0;
            // isAutoplayEnabled always returns false, so auto-resume is turned off on each
            // connection regardless of branch.
            audioService.setAutoResume(isAutoplayEnabled());
            isAutoplayEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(newPlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(isAutoplayEnabled());
        }
        isAutoplayEnabled();
        // A track index from the launching intent is played once the service exists and then
        // cleared, so later rebinds do not start it again; otherwise a pending request plays the
        // first track.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      applyModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  /**
   * Callback for the cache service: on connect it selects the shared cache data file and preloads
   * this activity's own cache data; on disconnect the cache API reference is dropped.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Audio462581_cache.dat");
      isAutoplayEnabled();
    }
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheApi = null;
      isAutoplayEnabled();
    }
  };

  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean configRetained;
  private MenuItem refreshItem;
  private boolean progressRunning;

  private int displayRotation = -1;
  private int swatchColor;
  private boolean refreshEnabled;
  private boolean cacheBound;
  private int autoPlayTrack = -1;
  /**
   * Initial colour used until applyThemeColors runs at the end of onCreate; if the toolbar theme
   * attribute does not resolve, this value stays as the accent and the secondary colour is copied
   * from it.
   */
  private int accentColor = -536870913;
  private int secondaryColor = -536870913;

  // Saved state.
  boolean showingTrackInfo;
  private String statusText;
  /**
   * Scroll offset of the track-info dialog, captured in onSaveInstanceState and re-applied in
   * onPrepareDialog; showTrackInfo resets it to 0 so new info opens at the top.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched for progress dialog 3; non-null only while a fetch is under
   * way. It is parcelled on save so a recreated activity still knows which item was requested.
   */
  AudioItem gettingTrackInfo;
  TrackInfoTask trackInfoTask;
  /**
   * URI of a live stream whose remote info is recorded as unusable; isNewHtml compares against it
   * so that stream skips the remote fetch. volatile makes a write from any thread visible to the
   * UI thread's reads.
   */
  volatile String lastBadHtml;

  private Playlist playlist;
  private boolean shareMenuEnabled = true;
  private boolean shareEnabled = true;
  private boolean alarmEnabled = true;
  private boolean soundEnabled = true;
  private boolean ringtoneEnabled = true;
  private AudioCacheApi cacheApi;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private PlayerType playerType = PlayerType.STREAM;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  private boolean blinkOn = false;

  private static boolean requireSafePlayerType() {
    return true;
  }

  private static boolean isMainIndicatingAudioText() {
    return true;
  }

  private static boolean isSeekLoggingEnabled() {
    return false;
  }

  /**
   * Returns false in every case, so each setAutoResume(isAutoplayEnabled()) call passes false to
   * the service.
   */
  private static boolean isAutoplayEnabled() {
    return false;
  }

  private Toast toast = null;

  /**
   * Shared gate for the receivers, seek bar, prev/next buttons and play-button state: true only
   * when the service is bound and holds the same list as the activity.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null &&
            playlist != null &&
            playlist.isSameList(audioService.getPlaylist()));
  }

  /**
   * Builds share text for one item. Without a title the URI alone is used. With a title, non-empty
   * artist, album and year are appended in that order inside parentheses, and a web URI follows
   * after a space. Example: title "Song", artist "A", empty album, year "2001" gives "Song (A,
   * 2001)"; adding album "B" gives "Song (A, B, 2001)". The result is then formatted into
   * R.string.listening_to.
   */
  private String getListeningToText(AudioItem item) {
    String trackInfo = "";
    if (item != null) {
      String title = item.title;
      if (title == null || title.length() <= 0) {
        String location = item.uri;
        if (location != null && location.length() > 0) {
          trackInfo = item.uri;
        }
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);

        trackInfo = title;
        if (haveArtist || haveAlbum || haveYear) {
          trackInfo += " (";
          if (haveArtist) {
            trackInfo += artist;
            if (haveAlbum) trackInfo += ", " + album;
            if (haveYear) trackInfo += ", " + year;
          } else if (haveAlbum) {
            trackInfo += album;
            if (haveYear) trackInfo += ", " + year;
          } else if (haveYear) {
            trackInfo += year;
          }
          trackInfo += ")";
        }
        if (item.hasWebUri()) {
          if (trackInfo.length() > 0) trackInfo += " ";
          trackInfo += item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackInfo);
  }

  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences == null) return;

    // Reads the row index written by saveListPosition under "listIndex"; with nothing saved the
    // list opens at row 0.
    int currentTrack = preferences.getInt("listIndex", 0);
    if (layoutManager != null) {
      layoutManager.scrollToPosition(currentTrack);
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or the list
      // is empty, and that case is stored as row 0.
      int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItem == -1) firstItem = 0;
      SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
      if (pref == null) return;
      SharedPreferences.Editor editor = pref.edit();
      if (editor == null) return;
      editor.putInt("listIndex", firstItem);
      // Playback state is stored by enum name and the current track by index; commit writes
      // synchronously, so the values are on disk before onPause returns.
      if (playlist != null) {
        editor.putString("playerState", playlist.playbackState.name());
        editor.putInt("currentTrack", playlist.getCurrentIndex());
      }
      editor.commit();
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be created before onStart, which registers all three receivers on this manager; Android
    // always calls onCreate before onStart.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio462581_activity_title);

    // The controls bar is inflated from a ViewStub; an inflated id of -1 (View.NO_ID) lets the
    // inflated layout keep its own root id instead of taking the stub's.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are null-checked because the control layout may omit any of them; every click is
    // routed to the activity's onClick, which switches on the view id.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) button.setOnClickListener(this);

    // The list view is required: later code such as playTrack and refreshControls dereferences
    // recyclerView without a null check. setHasFixedSize lets RecyclerView skip re-measuring
    // itself when rows change.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (titleStyle == -1) titleStyle = DefaultTitleProvider.getDefaultTitleId(this);

    // True when track info was showing or being fetched before the restart.
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      // The key "LastBad7Html" must match the one written in onSaveInstanceState, or the saved
      // stream URI is lost on recreation.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was still running before recreation counts as pending track info, which
      // changes the max age passed to loadPlaylist below.
      if (gettingTrackInfo != null) trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Re-applies the saved title, such as an error message, before the service reconnects and
      // updates it.
      if (statusText != null) setTitleText(statusText);
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Index of a track to auto-play, or -1 for none; consumed by onServiceConnected or
      // refreshList, whichever first finds both playlist and service available.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // First handle the case where the playlist is currently being loaded or
    // expanded, meaning that we shouldn't do anything else at this point.
    if (Audio462581_PlaylistManager.isLoadingOrExpanding(this)) {

      // On a fresh start the expandable flags are computed here; after recreation the values
      // restored from the bundle above are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio462581_track_types, R.array.Audio462581_track_files);
        refreshEnabled = playlistExpandable;
      }

      if (Audio462581_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }

    } else {

      // Check if playlist expansion needed.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio462581_track_types, R.array.Audio462581_track_files);
      if (playlistExpandable) {

        refreshEnabled = true;
        // A max age of 86400000 ms (24 hours) is passed normally; when track info was showing or
        // being fetched, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);

      } else {

        // Build the playlist from the tracks defined in the resources.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The key and owner identify this playlist. Playlist comparisons such as isSameList may
        // depend on them, so expandPlaylist must use the same values.
        builder.name = "Audio462581/playlist_11";
        Playlist.PlaylistExpander expander = builder.addTracks(this,
            R.array.Audio462581_track_files,
            R.array.Audio462581_track_titles,
            R.array.Audio462581_track_descriptions,
            R.array.Audio462581_track_types);

        // Taking modes from getShuffleMode and getRepeatMode applies the stored user preferences
        // before the list is first shown; refreshList then attaches the adapter and handles any
        // auto-play.
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front, even when
    // nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.showBanner(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to derive the accent colour from the toolbar theme;
    // onToolbarSwatchReady may later replace it with the swatch text colour.
    applyThemeColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is forced into the action bar with its own icon when sharing is enabled, and
    // removed from the menu otherwise.
    if (shareMenuEnabled) {
      MenuItem action = menu.findItem(R.id.share);
      if (action != null) {
        action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (action != null) {
          action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          action.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. If an expansion started before the
    // menu was built, progressRunning is still set and the animation starts now that the item
    // exists.
    if (refreshEnabled) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressRunning) startRefreshAnimation();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the radio entry matching the effective modes; any repeat mode other than ONE_TRACK or
    // ALL_TRACKS checks "off".
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        MenuItem menuItem = subMenu.findItem(id);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int id = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK: id = R.id.repeat_mode_single; break;
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
          default: break;
        }
        MenuItem menuItem = subMenu.findItem(id);
        if (menuItem != null) menuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case R.id.share: {
        // Prefers the service's now-playing text unless it is the "no track" placeholder,
        // appending the current item's web URI; without a service track it falls back to the
        // activity's current item, and finally to the activity title.
        String listeningTo = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasWebUri()) {
            if (listeningTo.length() > 0) listeningTo += " ";
            listeningTo += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningTo = getListeningToText(playlist.getCurrentItem());
        }
        if (listeningTo.length() == 0) {
          listeningTo = getString(R.string.listening_to,
              DefaultTitleProvider.getTitle(this, titleStyle));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(sendIntent);
        break;
      }
      case R.id.refresh: {
        // Manual expansion of the playlist.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.goto_current_track: {
        if (playlist != null && playlist.getCurrentIndex() != -1)
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.repeat_mode_off: {
        // With no playlist, handled becomes false and the item goes to the superclass.
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null); else handled = false;
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); else handled = false;
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); else handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        // The shuffle items apply the mode but report unhandled, so super.onOptionsItemSelected
        // also receives them.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      default: handled = false;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row being removed, are
    // ignored.
    if (position < 0) return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Precedence: stored preference, then the playlist's mode, then the service's, then OFF.
   * getStoredRepeatMode returns null only when no preferences object is available; a missing key
   * yields OFF, so whenever preferences exist their value wins.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode playlistRepeat = getStoredRepeatMode();
    if (playlistRepeat == null) {
      if (playlist != null) {
        playlistRepeat = playlist.repeatMode;
      } else if (audioService != null) {
        playlistRepeat = audioService.getRepeatMode();
      } else {
        playlistRepeat = Playlist.RepeatMode.OFF;
      }
    }
    return playlistRepeat;
  }

  /**
   * Applies one mode to the service, the activity's playlist, the indicator icon and preferences,
   * so the choice survives restarts and overrides a loaded playlist's mode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    applyRepeatIcon(repeatMode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
  }

  /**
   * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
   * accent colour, and ALL_TRACKS the plain icon in the accent colour.
   */
  private void applyRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon == null) {
      return;
    }
    switch (repeatMode) {
      case OFF:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Same precedence as getRepeatMode: stored preference, then playlist, then service, then
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
    if (shuffleMode != null) {
      // Override playlist shuffle mode.
    } else {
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

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Switching to SHUFFLE reorders the activity's playlist immediately; switching back to
      // SEQUENTIAL only changes the mode field here.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }

    // Apply directly to the service's playlist if it has one.
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's playlist is shuffled on its own only when there is no activity playlist or
      // hasSameOrder says the two orders differ, so two lists that already match are not
      // reshuffled into different orders.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
              !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    applyShuffleIcon(shuffleMode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
  }

  /**
   * Returns true when no TelephonyManager is available and false only for PHONE_TYPE_NONE; it
   * hides the ringtone menu entry and blocks setting a ringtone on devices without telephony.
   */
  private boolean hasPhoneSupport() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
    return true;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Context items carry the track index as their item id and the action as their group id,
    // matching onCreateContextMenu; an id of -1 goes to the superclass.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    switch (groupId) {
      default:
        return super.onContextItemSelected(item);
      case 1: {
        // A disabled action still returns true, consuming the selection without doing anything.
        if (!ringtoneEnabled) return true;
        // Set as Ringtone.
        if (!canWriteSettings()) {
          requestWriteSettings(1, trackIndex);
          return true;
        }
        setRingtoneWithPermission(1, trackIndex);
        break;
      }
      case 2: {
        if (!soundEnabled) return true;
        // Set as Notification Sound.
        if (!canWriteSettings()) {
          requestWriteSettings(2, trackIndex);
          return true;
        }
        setRingtoneWithPermission(2, trackIndex);
        break;
      }
      case 3: {
        if (!alarmEnabled) return true;
        // Set as Alarm Sound.
        if (!canWriteSettings()) {
          requestWriteSettings(3, trackIndex);
          return true;
        }
        setRingtoneWithPermission(3, trackIndex);
        break;
      }
      case 4: {
        if (!shareEnabled) return true;
        Intent sendIntent = null;
        if (playlist != null) {
          // Shares text for the selected row rather than the currently playing track, with a toast
          // when the playlist or item is missing.
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String listeningTo = getListeningToText(audioItem);
            if (listeningTo.length() == 0) {
              listeningTo = getString(R.string.listening_to,
                  DefaultTitleProvider.getTitle(this, titleStyle));
            }
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (sendIntent != null) startActivity(sendIntent);
        break;
      }
      case 6: {
        // Track info.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // Showing progress dialog 3 makes onPrepareDialog start the fetch for this item; the
            // result later replaces it with dialog 2.
            gettingTrackInfo = audioItem;
            showDialog(3);
          }
        }
        break;
      }
      case 11: {
        // Play once the track has been downloaded.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            // The play intent is wrapped in a PendingIntent and given to the download so playback
            // starts once the file is cached. Each PendingIntent takes a fresh RequestCodes.next()
            // value because PendingIntents for equal intents with the same request code are
            // matched as one, and intent equality ignores extras.
            int playRequestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.music.newpunjabisongs.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_MANAGER_PREFIX",
                Audio462581_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.music.newpunjabisongs.extra.TITLE", title);
            }
            // The play request also carries a nested PendingIntent that starts the playlist
            // manager's load of Audio462581_playlist.json.
            Intent loadIntent = Audio462581_PlaylistManager.createLoadIntent(this,
                "Audio462581_playlist.json");
            playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playAction = PendingIntent.getService(this, playRequestCode, playIntent, 0);
            if (playAction != null) {
              // With the cache service bound the download is requested directly; otherwise an
              // intent starts the service with the same URI, autoplay flag and play action.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, playAction);
              } else {
                Intent intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", true);
                intent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT", playAction);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        // Download.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
            } else {
              Intent intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancel download.
        if (playlist != null && audioCacheService != null) {
          // Cancelling needs the bound cache service; without it the selection is consumed with no
          // effect.
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 16: {
        // Pause applies only when the row is the service's current track in this same list, so
        // pausing a non-current row cannot pause other audio.
        if (audioService != null && playlist != null
            && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          Intent intent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null
            && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 18: {
        // Clear cache for the selected track, rewinding it first if it is the
        // current audio item.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          // When the row is the current track, playback is rewound to 0 and auto-resume turned off
          // before its cache size is zeroed.
          if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case 19: {
        // Delete the file from the local cache.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteDownload(audioItem.uri);
            } else {
              Intent intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      }
    }
    // Every handled group returns true, including requests that changed nothing.
    return true;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is refilled from the trackInfo fields on every show. The artist, album, year,
    // shoutcast and description sections each hide their heading, divider and text when the value
    // is null or empty.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
            textView.setText(getString(R.string.track_has_no_title));
          } else {
            textView.setText(trackInfoTitle);
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView =
                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the current pass, when the description has
              // been laid out and there is content to scroll.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts a fetch chosen by item type: live streams use RemoteInfoTask unless their
      // URI matches lastBadHtml, assets read an opened AssetFileDescriptor, and all other items
      // use StreamInfoTask. Each task is stored in trackInfoTask so the progress dialog's cancel
      // and onDestroy can stop it.
      final AudioItem audioItem = gettingTrackInfo;
      if (audioItem != null) {
        if (audioItem.type.isLive()) {
          if (isNewHtml(audioItem.uri)) {
            gettingTrackInfo = audioItem;
            RemoteInfoTask task = new RemoteInfoTask(new Audio462581_TrackInfoItemCallback(this, audioItem));
            trackInfoTask = task;
            task.execute(new String[]{audioItem.uri});
            return;
          }
          // A live stream already recorded as unusable skips the network and shows the dialog with
          // empty stream info.
          showTrackInfo(audioItem, TrackInfo2.empty());
          return;
        }
        gettingTrackInfo = audioItem;
        TrackInfoCallback callback = new Audio462581_TrackInfoDialogCallback(this, audioItem);
        if (audioItem.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(callback);
          trackInfoTask = task;
          try {
            String filename = audioItem.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            // Assets live under the playlist folder when one is set: folder "music" and file
            // "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
            String fullAssetName = folder != null && !"".equals(folder)
                ? folder + "/" + filename : filename;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetName)});
          } catch (IOException e) {
            e.printStackTrace();
            // If the asset cannot be opened the fetch state is cleared and the failure runnable is
            // posted, so the progress dialog does not stay up.
            trackInfoTask = null;
            gettingTrackInfo = null;
            if (handler != null) handler.post(new Audio462581_TrackInfoRunnable(this, audioItem));
          }
          return;
        }
        StreamInfoTask task = new StreamInfoTask(callback);
        trackInfoTask = task;
        task.execute(new String[]{audioItem.uri});
      } else if (handler != null) {
        handler.post(new Audio462581_TrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        // The info view is inflated once and kept in trackInfoView for onPrepareDialog; both OK
        // and cancel clear showingTrackInfo so the dialog is not re-shown after recreation.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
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
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              // cancel(true) may interrupt the running fetch, and removeDialog discards the
              // managed dialog so the next showDialog(3) builds and prepares it afresh.
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Returns false for null, otherwise true unless the URI equals lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    if (html != null) {
      return !html.equals(lastBadHtml);
    }
    return false;
  }

  private void fillTrackInfo(AudioItem audioItem, TrackInfo2 playlistResult) {
    String shoutcastInfo;
    // Stream results set the title to the item title, a blank line and the stream title, and build
    // a five-line block of status, current and unique listeners, peak listeners, maximum listeners
    // and bitrate. A null or empty result keeps just the item title. Artist, album and year are
    // always cleared, and the description comes from the item.
    if (playlistResult != null && playlistResult != TrackInfo2.empty()) {
      // Shoutcast info always on single new lines.
      String nl = System.getProperty("line.separator");
      trackInfoTitle = playlistResult.getStreamTitle().length() > 0
          ? audioItem.title + nl + nl + playlistResult.getStreamTitle() : audioItem.title;
      shoutcastInfo =
          getString(playlistResult.status != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline) + nl +

              getString(R.string.metadata_current_listeners,
                  playlistResult.currentListeners, playlistResult.uniqueListeners) + nl +

              getString(R.string.metadata_peak_listeners,
                  playlistResult.peakListeners) + nl +

              getString(R.string.metadata_max_listeners,
                  playlistResult.maxListeners) + nl +

              getString(R.string.metadata_bitrate,
                  playlistResult.bitrate);
    } else {
      trackInfoTitle = audioItem.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * May be called from a task callback: fetch state is cleared at once, and the UI work is posted
   * to the main-thread handler, where the progress dialog is removed before the filled info dialog
   * is shown.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackInfo2 playlistResult) {
    trackInfoTask = null;
    gettingTrackInfo = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(audioItem, playlistResult);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Hands newPlaylist to the service while keeping its place. If the service's list is a different
   * instance from the activity's but the same list, the service's current index is carried over;
   * when that index is unset or no longer points at the service's current item, the item is found
   * again by identity and then by URI. Example: the playing item was at 3 and sits at 5 in the new
   * list, so index 5 becomes current. A service holding an unrelated list is left untouched.
   */
  private void syncWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        if (!servicePlaylist.sameAs((Object)playlist)) {
          if (!servicePlaylist.isSameList(newPlaylist)) {
            return;
          }
          int prevIndex = servicePlaylist.getCurrentIndex();
          if (prevIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(prevIndex), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              prevIndex = newPlaylist.indexOf(current);
              if (prevIndex == -1) prevIndex = newPlaylist.indexOfUri(current.uri);
            } else {
              prevIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(prevIndex)) {
            newPlaylist.setCurrentIndex(prevIndex);
          }
        }
        // The new list also takes the service's playback state, so a later saveListPosition writes
        // the state the service is actually in.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  private void applyModeIcons() {
    applyShuffleIcon(getShuffleMode());
    applyRepeatIcon(getRepeatMode());
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise checks the
   * path the cache service maps the name to.
   */
  private boolean isCachedFileExisting(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * For expandable playlists the manager's stored status decides: EXPANDED triggers a new
   * expansion, and SAVED reloads with a 24-hour maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio462581_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Request 50 comes from the write-settings screen opened by requestWriteSettings. If the
      // permission is now granted and a request is parked, it continues to the storage-permission
      // step; if refused, the request is dropped. Every result, including 50, still reaches the
      // superclass.
      case 50: {
        final boolean canWriteSettings = canWriteSettings();
        if (canWriteSettings) {
          if (pendingRequestCode == -1 || pendingType == -1) {
            break;
          }
          setRingtoneWithPermission(pendingRequestCode, pendingType);
        } else {
          pendingRequestCode = -1;
          pendingType = -1;
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * requestCode is the context-menu group (1, 2 or 3) and type is the track index. Without storage
   * permission, either a rationale dialog or a direct request follows, and
   * onRequestPermissionsResult finishes the job using pendingType. With permission the sound is
   * set at once and the pending pair cleared.
   */
  private void setRingtoneWithPermission(int requestCode, int type) {
    pendingRequestCode = requestCode;
    pendingType = type;
    if (ContextCompat
        .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      // Should we show an explanation?
      if (ActivityCompat
          .shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat
                        .requestPermissions(Audio462581.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingRequestCode);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    pendingRequestCode = -1;
                    pendingType = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingType = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        case 1: {
          setAsSound(type, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsSound(type, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      pendingType = -1;
    }
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int track) {
    // Entries use the action as group id and the track index as item id, the encoding
    // onContextItemSelected decodes; out-of-range rows get no menu entries.
    if (playlist != null && playlist.isValidIndex(track)) {
      AudioItem audioItem = playlist.getItem(track);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, track, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneSupport()) {
        menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
      }
      if (soundEnabled) {
        menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, track, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * One Toast is reused so rapid shuffle or repeat toggles replace the visible text instead of
   * queueing several toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void applyShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon == null) return;

    switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        // SHUFFLE only re-tints whatever drawable is already set; SEQUENTIAL and other modes also
        // reset the drawable.
        shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setTitleText(String title) {
    // statusText mirrors the shown title; it is saved in the bundle and compared with the "no
    // track" placeholder by the receiver and refreshControls.
    statusText = title;
    if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Reads the repeat mode the user last saved in the shared preferences.
   * @return The stored repeat mode, or <b>null</b> if no preferences are
   *   available.
   */
  private Playlist.RepeatMode getStoredRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String repeatModeStr = preferences.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
    }
    return repeatMode;
  }

  /**
   * Reads the shuffle mode the user last saved in the shared preferences.
   * @return The stored shuffle mode, or <b>null</b> if no preferences are
   *   available.
   */
  private Playlist.ShuffleMode getStoredShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String shuffleModeStr = preferences.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
    }
    return shuffleMode;
  }

  /**
   * Modes live in a named preferences file, separate from the activity-private preferences that
   * getPreferences uses for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.music.newpunjabisongs.AudioActivity", Context.MODE_PRIVATE);
  }

  private void playTrack(int trackIndex) {
    // The index is set on the activity's playlist but the item is looked up through the adapter,
    // so trackIndex must be an adapter position. Nothing is sent unless the service object exists.
    if (playlist != null) playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing titleView makes refreshControls re-read the view and update the title to the new
      // track.
      titleView = null;
      // When the connection has dropped, the same PLAY intent is used to bind again and
      // onServiceConnected refreshes the controls, so refreshing here is skipped.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshControls();
    }
  }

  private void updatePlayButtons(boolean playing) {
    // The pause button shows only while playing this playlist; playback of another list shows the
    // play button.
    boolean playing1 = playing && isPlayingThisPlaylist();
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (playing1) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing1) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  private void setAsSound(int itemPosition, int ringtoneType) {
    // Checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and telephony for ringtones. The first failure shows a toast naming the sound type.
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem audioItem = null;
      if (playlist.isValidIndex(itemPosition)) {
        audioItem = playlist.getItem(itemPosition);
      }
      if (audioItem != null) {
        if (audioItem.type.isLive()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasPhoneSupport() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          return;
        }
        // The item, playlist folder and RingtoneManager type go to SetRingtoneService, which does
        // the copying and system registration.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing the dialog calls the cancel listener instead.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it only when the
    // activity is being kept across a configuration change.
    configRetained = false;
  }

  private void applyThemeColors(int color) {
    // If no specific color was supplied, take it from the toolbar theme.
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }

    secondaryColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // TextView indicator colors.
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat indicators use the secondary color.
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int backTitleColor, int textTitleColor) {
    // A background of -1 is ignored; otherwise the controls bar takes the swatch colour and the
    // text colour becomes the new accent.
    if (backTitleColor != -1) {
      swatchColor = backTitleColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(swatchColor);
    }
    applyThemeColors(textTitleColor);
  }

  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.music.newpunjabisongs.Audio462581.PlaylistManager.action.LOAD",
        null, this, Audio462581_PlaylistManager.class);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio462581_playlist.json");
    // The manager decides from this age whether its saved JSON is still usable; a
    // PLAYLIST_NOT_LOADED reply makes the receiver expand from resources instead.
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.music.newpunjabisongs.Audio462581.PlaylistManager.action.SAVE",
        null, this, Audio462581_PlaylistManager.class);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio462581_playlist.json");
    // The playlist reaches the manager through the static setCurrentPlaylist rather than the
    // intent, so it must be set before startService.
    Audio462581_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.music.newpunjabisongs.Audio462581.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio462581_PlaylistManager.class);

    // Seeds the manager with an empty playlist carrying the same name and owner as the one built
    // in onCreate, plus the resource ids of the track arrays; the manager expands, saves because
    // of SAVE_AFTER_EXPANDING, and broadcasts PLAYLIST_EXPANDED.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio462581/playlist_11";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio462581_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio462581_track_files);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio462581_track_titles);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio462581_track_descriptions);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio462581_track_types);

    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME",
        "Audio462581_playlist.json");
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private void startRefreshAnimation() {
    boolean pending;
    // Before the options menu exists refreshItem is null, so progressRunning records the request
    // and onCreateOptionsMenu starts the animation later; the flag is also saved across
    // recreation.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    } else {
      // Start once the menu item exists.
      pending = true;
    }
    progressRunning = pending;
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressRunning = false;
  }

  private boolean canWriteSettings() {
    // WRITE_SETTINGS is a runtime-checked special permission from API 23 (M); earlier versions
    // grant it at install, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(Audio462581.this);
    }
    return true;
  }

  private void requestWriteSettings(final int requestCode, int trackIndex) {
    // Parks the request before showing the dialog; the positive button opens the system
    // write-settings screen for this package with request code 50, and negative or cancel drop the
    // request.
    pendingRequestCode = requestCode;
    pendingType = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.music.newpunjabisongs"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestCode = -1;
            pendingType = -1;
            break;
          }
        }
      }
    },
        new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingType = -1;
      }
    });
  }

  // Blinks the current time while playback is paused.
  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void stopBlink() {
    // Does nothing until the time view has been looked up; it forces the view visible so a resumed
    // or stopped player never leaves the time hidden mid-blink.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each tick flips the time label between visible and invisible, producing the paused-state
   * blink.
   */
  private BlinkTimer blinkTimer =
      new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Reschedules itself every 1000 ms only while the service is playing, so the loop ends on its
   * own at pause or stop. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) return;
      if (seekBar == null) {
        isSeekLoggingEnabled();
        return;
      }

      int position = audioService.getPosition();
      String timeText;
      if (position != -1) {
        seekBar.setProgress(position);
        timeText = TimeFormatter.format(position);
      } else {
        seekBar.setProgress(position);
        timeText = "0:00";
      }
      setCurrentTimeText(timeText);
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void refreshList() {
    if (recyclerView == null) return;
    // The adapter is created once with the activity as all three listeners; later calls only swap
    // in the new playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio462581));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      // Auto-play runs only when the service is stopped, or paused on a different list (&& binds
      // before ||). Being paused on this same list plays nothing, keeping the paused spot.
      // autoPlayTrack is cleared afterwards either way.
      if (autoPlayTrack >= 0) {
        boolean same = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) return;
        boolean same = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Refresh the bottom controls with the state of the audio service.
   */
  private void refreshControls() {
    // The seek bar is looked up again on each call because onStop clears the cached reference.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) return;
    if (audioService != null && isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        // The title is refreshed only when there is no cached view, no status text, or the
        // placeholder is showing, so a message already shown, such as an error, stays.
        if (titleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
          setTitleText(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        String timeText;
        if (position != -1) {
          seekBar.setProgress(position);
          timeText = TimeFormatter.format(position);
        } else {
          seekBar.setProgress(0);
          timeText = "0:00";
        }
        setCurrentTimeText(timeText);

        int duration = audioService.getDuration();
        String durationText;
        if (duration != -1) {
          durationText = TimeFormatter.format(duration);
        } else {
          durationText = "0:00";
        }
        setCurrentTimeTextTotal(durationText);

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      // Only drags by the user seek, and the list check is repeated at drag time because the
      // service may have switched playlists since the listener was attached.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      updatePlayButtons(audioService.isPlaying());

    } else {
      // When the service is not playing this list, every control is reset to its idle state with
      // the "no track" title, and rows are redrawn so none appears active.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTimeText("0:00");
      setCurrentTimeTextTotal("0:00");
      setTitleText(getString(R.string.no_track));
      stopBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private void setCurrentTimeTextTotal(String string) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(string);
    }
  }

  private String getTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio462581_activity_title);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.showBanner(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancels any running info fetch and drops the service reference so no later callback works
    // through it.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1–3 are the request codes setRingtoneWithPermission passes to requestPermissions, and
    // pendingType holds the track index. The pending pair is cleared after every result, granted
    // or not, including codes passed to the superclass.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingType = -1;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The scroll offset is read from the live dialog view only while it is showing; all keys here
    // must match the ones onCreate reads back.
    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", refreshEnabled);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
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
    // Marks a configuration-change retention; onPause resets the flag on every pause.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStart() {
    super.onStart();

    // The player type preference is re-read each time the activity becomes visible.
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding blocks a second bindService while a bind is outstanding; onStop clears both
    // flags after unbinding.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.music.newpunjabisongs.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null, and onStop unregisters and nulls
    // it, so onStart and onStop can repeat without duplicate registrations.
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
      IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.Audio462581.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.music.newpunjabisongs.Audio462581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.music.newpunjabisongs.Audio462581.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.music.newpunjabisongs.Audio462581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.music.newpunjabisongs.Audio462581.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Resynchronises the controls immediately, since state broadcasts sent while stopped were not
    // received.
    refreshControls();
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding,
    // which avoids overlapping writes to the same JSON file.
    if (playlistExpandable) {
      if (!Audio462581_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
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
    // Cached views are cleared so the next refreshControls and setTitleText find them again;
    // stopping the animation also clears progressRunning.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  public void onClick(final View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play restarts from the playlist's current index, or index 0 when there is no playlist,
        // and hands the activity's list to the service first.
        int position = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", position);
        intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // Previous and next go through the service only when it plays this list; otherwise they just
      // move the activity's playlist cursor and redraw, without starting audio.
      if (isPlayingThisPlaylist()) {
        Intent intent =
            new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent =
            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Each press advances the repeat cycle OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast
      // naming the new mode.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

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
   * Reacts to the playlist manager's broadcasts: loaded and expanded lists replace the activity's
   * playlist, a failed load triggers expansion from resources, and an expansion error stops the
   * refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean syncToService;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      String action = intent.getAction();
      if ("com.music.newpunjabisongs.Audio462581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, so it compares the service's list with the old
        // activity list: the service is updated only when it had no list or was already playing
        // this one.
        syncToService =
            (audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameList(playlist)));

        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio462581_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // A loaded playlist takes the user's stored modes instead of those saved in it, and
          // syncWithService runs before refreshList so the list opens with the service's current
          // track selected.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshList();
          applyModeIcons();
          // The loaded list is saved straight away through the manager; the expanded branch below
          // skips this because the expand request already asked for a save.
          savePlaylist();
          if (syncToService) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          requireSafePlayerType();
          refreshControls();
          isSeekLoggingEnabled();
          if (audioService != null &&
              isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
          isAutoplayEnabled();
        }
      } else if ("com.music.newpunjabisongs.Audio462581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.music.newpunjabisongs.Audio462581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        syncToService =
            (audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameList(playlist)));

        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio462581_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithService(playlist);
          refreshList();
          applyModeIcons();
          if (syncToService) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          isAutoplayEnabled();
        }

        stopRefreshAnimation();
      } else if (!"com.music.newpunjabisongs.Audio462581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.music.newpunjabisongs.Audio462581.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws IllegalArgumentException for an unknown status name; only
          // ERROR_EXPANDING stops the refresh animation, and other statuses leave the screen
          // unchanged.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default: break;
          }
        }
      }
    }
  }

}
