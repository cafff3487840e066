/*
 * Hosts an Android screen that lists one playlist of audio tracks in a RecyclerView above a
 * controller bar (play, pause, previous, next, seek bar, shuffle and repeat toggles), while
 * playback runs in a bound AudioService that is driven by start intents. The activity learns about
 * playback through local broadcasts filtered to its own playlist. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved by a separate playlist manager service,
 * whose results also arrive as broadcasts. Long-pressing a row offers track info, sharing, and
 * setting the track as ringtone, notification or alarm sound after a two-step permission flow.
 * Binding and receiver registration happen in onStart and are undone in onStop, and the shuffle
 * and repeat modes are persisted in shared preferences, which take precedence over the playlist's
 * own values.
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
 * Serves as its own click listener for the controller buttons and as the adapter's item-click and
 * context-menu listener; onCreate wires the buttons and the list, onStart binds the service and
 * registers the receivers, and onStop reverses both.
 */
public class Audio462569 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

  private static boolean firstLaunch = true;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable is its
   * only caller here.
   */
  private static AndromoActivity.ParentChecker parentNavHelper =
      new AndromoActivity.ParentChecker();

  /**
   * Request codes for permission requests.
   */
  private static final int RINGTONE_PERMISSION_REQUEST = 1;
  /**
   * These codes double as the value stored in pendingPermissionRequest and as the request code
   * handed to requestPermissions, so onRequestPermissionsResult can tell from the code alone which
   * sound type the user chose.
   */
  private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
  private static final int ALARM_PERMISSION_REQUEST = 3;

  /**
   * Kept apart from the codes 1 to 3 so onActivityResult can recognise a return from the system
   * write-settings screen without mixing it up with a runtime permission request.
   */
  private static final int REQUEST_CHANGE_SETTINGS = 50;

  /**
   * Context menu groups.
   */
  private static final int RINGTONE_GROUP_ID = 1;
  /**
   * Each context menu entry carries its action in the group id and the list position in the item
   * id, so onContextItemSelected switches on the group and reads the row from getItemId.
   */
  private static final int NOTIFICATION_GROUP_ID = 2;
  private static final int ALARM_GROUP_ID = 3;
  private static final int SHARE_GROUP_ID = 4;
  private static final int TRACK_INFO_GROUP_ID = 6;
  private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
  private static final int DOWNLOAD_GROUP_ID = 12;
  private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
  private static final int PLAY_GROUP_ID = 14;
  private static final int PLAY_CACHED_GROUP_ID = 15;
  private static final int PAUSE_GROUP_ID = 16;
  private static final int STOP_GROUP_ID = 17;
  private static final int RESET_GROUP_ID = 18;
  private static final int DELETE_FROM_CACHE_GROUP_ID = 19;

  /**
   * Ids for the managed dialogs of showDialog and onCreateDialog; they live apart from the menu
   * group ids, so sharing the value 2 with NOTIFICATION_GROUP_ID does no harm.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int PROGRESS_DIALOG_ID = 3;

  /**
   * The one file name used by every load, save and expand request, so all three work on the same
   * stored copy of this screen's playlist.
   */
  private static final String PLAYLIST_FILE = "Audio462569_playlist.json";
  /**
   * 24 * 60 * 60 * 1000 = 86400000, one day in milliseconds; it is the usual maximum age passed to
   * loadPlaylist.
   */
  private static final long ONE_DAY_MILLISECS = 86400000L;

  /**
   * -1 marks it unset until onCreate fills it from DefaultTitleProvider.getDefaultTitleId; both
   * share paths pass it to DefaultTitleProvider.getTitle to build fallback text.
   */
  int themeColor = -1;

  /**
   * Together with pendingTrackIndex, this carries the chosen sound type and row across the
   * permission dialog, the settings screen and the permission callback; -1 in either means nothing
   * is pending, and every completion or cancel path resets both.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;

  /**
   * Reread from PodcastPreferences at each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Holds the last text given to setTitleText even when the title view is missing; it is saved
   * with the instance state and compared with the no_track string to decide whether a newer title
   * may replace it.
   */
  private String statusText;

  /**
   * serviceBound becomes true in onServiceConnected; bindRequested stops onStart and playTrackAt
   * from issuing a second bind while one is still pending, and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Set true when a configuration object is retained and reset to false in onPause.
   */
  private boolean retainingConfig;

  /**
   * Toolbar colour from onToolbarSwatchReady, also painted behind the controller bar.
   */
  private int toolbarColor;
  private int accentColor = 0xdfffffff;  // Title, time, playback buttons.
  private int iconColor = 0xdfffffff;    // Indicator icons in the controller.

  /**
   * Flipped on each blinker tick to alternate the visibility of the current time.
   */
  private boolean titleBlinkOn = false;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Only set in onCreateOptionsMenu when needRefreshAction is true; while it is null,
   * showRefreshMenu records startProgressWhenReady so the menu can show the progress view once it
   * exists.
   */
  private MenuItem refreshMenuItem;
  private boolean pendingRefresh;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * Created and registered in onStart and set back to null in onStop; the null checks in onStart
   * keep a receiver from being registered twice.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Cancelled and dropped in onStop so a running reconciliation doesn't outlive the visible
   * screen.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The track info fields hold the row being looked up and the text the track info dialog shows;
   * all are written to the instance state so the dialog can be rebuilt after a restart.
   */
  boolean showingTrackInfo;
  TrackInfoTask trackInfoTask;
  AudioItem trackInfoItem;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Volatile, so a write made on any thread is visible to the UI thread; isDifferentFromLastBad
   * compares a live stream's uri with it and skips the remote lookup when they match.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays describe tracks the playlist manager must expand; it selects the
   * load path in onCreate and gates the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * This screen's list; onServiceConnected may replace it with the service's own instance when
   * both describe the same list, so both then share the current index and state.
   */
  private Playlist playlist;
  private AudioService audioService;

  /**
   * Set only through cacheConnection; while it is null, the download and delete actions fall back
   * to sending intents to AudioCacheService instead.
   */
  private AudioCacheService cacheService;
  private AudioCacheApi cacheLoader;
  private boolean cacheBound;

  // Local broadcast manager for receiving intents inside the app only.
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Feature switches checked both when the context menu is built and again when an entry is
   * chosen.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * When true, onCreateOptionsMenu pins the share item to the toolbar; otherwise it removes it.
   */
  private boolean shareAsAction = true;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private SeekBar seekBar;

  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Created once and reused by showToast, so quick repeated toggles replace the text of one toast
   * instead of stacking new ones.
   */
  private Toast toast = null;
  /**
   * Built with no looper argument, so it posts to the thread that constructs the activity; dialog
   * work from track info callbacks is posted through it.
   */
  private final Handler handler = new Handler();

  /**
   * Screen rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
   * onServiceConnected or refreshList first runs with both a playlist and a service plays it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; the cast assumes the binder came from
      // AudioService, which is the class onStart binds to.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

      serviceBound = true;

      // Run now because audioService was null during the refresh done in onStart.
      refreshPlaybackUi();

      // Restart the blinker if playback is in the Paused state.
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      // Two lists are reconciled here: a non-empty service list describing the same tracks is
      // adopted so both sides share one instance, while an empty or missing service list is
      // replaced by this screen's list. A non-empty service list of other tracks is left alone, so
      // music started from elsewhere keeps playing.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();

        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSameList(serviceList)) {
            playlist = serviceList;
            // Each hand-over of a list clears the resume position and turns auto-resume off, as
            // playTrackAt and the pause and stop actions do too.
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        }

        // A requested auto-play track wins over a pending refresh, and both are cleared so the
        // track starts only once.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingRefresh = false;
        } else if (pendingRefresh) {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }

      // getShuffleMode and getRepeatMode prefer the saved preferences, so the indicators show the
      // user's choice, not the service's list defaults.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast like the one for audioService; once bound, the cache service is pointed
      // at its data file and asked to preload this screen's cache file.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preload("Audio462569_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheLoader = null;
    }
  };

  // Blinks the current time while playback is paused.
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick shows the time if titleBlinkOn is set and then flips the flag, so starting from
      // false the first tick hides the time and the second shows it again. The blinker starts on
      // the Paused paths and is stopped by startTitleBlink.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkOn
            ? View.VISIBLE : View.INVISIBLE);

        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Reposts itself every 1000 ms while the service reports playing and stops rescheduling
      // itself once it does not; refreshPlaybackUi posts it first.
      if (audioService != null) {
        if (seekBar != null) {

          int msec = audioService.getPosition();

          // getPosition returns -1 when there is no position; the bar then gets -1, which
          // ProgressBar clamps to 0, and the time label shows 0:00.
          if (msec != -1) {
            seekBar.setProgress(msec);
            setCurrentTimeText(TimeFormatter.format(msec));
          } else {
            seekBar.setProgress(msec);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio462569_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Maps one of the three RingtoneManager types to its display name for the error toasts; any
   * other value throws IllegalArgumentException, and the callers in this class only pass those
   * three.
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
   * Defaults to true when no TelephonyManager is available and turns false only for
   * PHONE_TYPE_NONE; it hides the ringtone menu entry and blocks setting a ringtone on devices
   * without a phone.
   */
  private boolean hasTelephony() {
    boolean result = true;

    TelephonyManager tm =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    if (tm != null) {
      int type = tm.getPhoneType();

      if (type == TelephonyManager.PHONE_TYPE_NONE) {
        result = false;
      }
    }

    return result;
  }

  /**
   * setRingtone checks this first because the ringtone service takes an audio folder and the
   * storage permission flow is about external storage.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Asks the shared static checker whether this screen's parent can be reached, passing the fixed
   * string "material".
   */
  @Override
  protected boolean isParentReachable() {
    return Audio462569.parentNavHelper
        .isReachable(
            this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * False when either the service or the playlist is missing; otherwise true when the service's
   * list describes the same tracks. This gates the broadcast receiver, the seek bar and the play
   * and pause buttons.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean result = false;

    if (audioService != null && playlist != null) {
      Playlist serviceList = audioService.getPlaylist();

      result = playlist.isSameList(serviceList);
    }

    return result;
  }

  /**
   * Lower-cases "Audio" and appends a suffix, giving "audio_event".
   */
  private static String getEventKey() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the path
   * the service builds for that name.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Creates the adapter the first time and only swaps the playlist into it afterwards, then
   * restores the saved scroll. With a playlist and a bound service it then consumes a pending
   * auto-play track or refresh.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this,
                  this, this, playlist, R.layout.audio_list_row_audio462569)
      );
    } else {
      PlaylistAdapter adapter =
          (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      Playlist servicePlaylist;
      boolean newList = false;

      if (autoPlayTrack >= 0) {
        servicePlaylist = audioService.getPlaylist();
        newList = playlist.isSameList(servicePlaylist);

        // Playback starts only if the service is stopped, or paused on a different list; newList
        // is true when the lists match. So a paused track from this same list is left paused, not
        // restarted at the requested row.
        if (audioService.isStopped() || (audioService.isPaused() && !newList)) {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (pendingRefresh) {
        servicePlaylist = audioService.getPlaylist();
        newList = playlist.isSameList(servicePlaylist);

        if (audioService.isStopped() || (audioService.isPaused() && !newList)) {
          playTrackAt(0);
        }
      } else {
        // Nothing is pending, so pendingRefresh keeps its value.
        return;
      }

      pendingRefresh = false;
    }
  }

  /**
   * Mode 0 is MODE_PRIVATE; this named file stores the shuffle and repeat modes, unlike the
   * activity-private file used for the scroll position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.music.newpunjabisongs.AudioActivity", 0);
  }

  /**
   * loadSavedRepeatMode returns null only when getPrefs returns null, because getString falls back
   * to the OFF default; in practice the saved or default preference wins, and the playlist and
   * service fallbacks only apply without preferences.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadSavedRepeatMode();

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode name;
   * setRepeatMode only ever writes name().
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
          "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    return repeatMode;
  }

  /**
   * Same pattern as the repeat mode, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          prefs.getString(
              "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    return shuffleMode;
  }

  /**
   * Reads the activity-private preferences that saveListState writes; without a saved index, 0
   * scrolls to the top.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row (NO_POSITION, -1, becomes 0) together with the playlist's
   * playback state and current index; commit writes synchronously, so the values are in place
   * before onPause returns or a refresh starts.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            AudioService.PlaybackState state = playlist.playbackState;

            editor.putString("playerState", state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Plays the track at the specified position.
   * @param position the position in the list.
   */
  private void playTrackAt(int position) {
    // The index is moved before the adapter lookup so the row highlight follows the chosen track.
    // recyclerView must already exist, which onCreate ensures.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null
        ? (AudioItem) adapter.getItem(position) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);

      // The play intent goes to the service's own class with the track index; starting the service
      // keeps playback alive after this screen unbinds.
      Intent intent = new Intent(
          audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", position);

      startService(intent);
      // Clearing titleView makes refreshPlaybackUi's titleView == null test pass, so the title is
      // rewritten with the new track's now-playing text.
      titleView = null;

      // Without a binding the refresh happens in onServiceConnected; with one it happens at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * From API 23 writing system settings needs a separate grant, checked by
   * Settings.System.canWrite; older versions have no such grant, so the result stays true.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * statusText is updated even if the view cannot be found, so the text survives into the saved
   * instance state.
   */
  private void setTitleText(String newText) {
    statusText = newText;
    if (titleView == null) {
      titleView = (TextView) findViewById(
          R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(newText);
    }
  }

  /**
   * Stops the blinker and forces the current time visible, so a hidden blink phase cannot persist
   * after playback starts, stops or is being prepared.
   */
  private void startTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();

      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets the total time text.
   * @param newText the formatted total time string (mm:ss).
   */
  private void setTotalTimeText(String newText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(
          R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(newText);
    }
  }

  private void setCurrentTimeText(String newText) {
    // Looked up lazily and cached; onStop does not clear this view, unlike titleView and seekBar.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(
          R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(newText);
    }
  }

  /**
   * Looks the seek bar up on every call because onStop drops it. With this list playing, the bar's
   * range is set to the track's duration in milliseconds, the labels are filled and the progress
   * ticker starts; otherwise every control is reset to the no-track state.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(
        R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when none is shown yet or it shows the no-track text, so an
          // error message or a newer title set by a broadcast is kept.
          if (titleView == null || statusText == null
                  || statusText.equals(getString(R.string.no_track))) {
            setTitleText(audioService.getNowPlayingText());
          }

          int msec = audioService.getPosition();

          if (msec != -1) {
            seekBar.setProgress(msec);
            setCurrentTimeText(TimeFormatter.format(msec));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int time = audioService.getDuration();

          setTotalTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A fresh listener replaces the previous one on each refresh. Dragging seeks only while
        // this list is the one playing, but the time label follows the thumb in any case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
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

        // audioService cannot be null here because the enclosing branch already checked it.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));

        startTitleBlink();

        // Clear the playing indicator.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * visible means "playing"; it is ANDed with the current-list check so playback of another list
   * still shows the play button. Exactly one of the two buttons is shown at a time.
   */
  private void updatePlayPauseButtons(boolean visible) {
    visible = visible && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton =
          (ImageButton) findViewById(
              R.id.play);
    }

    if (playButton != null) {
      playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton =
          (ImageButton) findViewById(
              R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Registers an empty playlist that carries this screen's name and modes as the manager's current
   * playlist, then starts the manager with the resource array ids and asks it to save after
   * expanding. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
   * progress stays visible until then.
   */
  private void expandPlaylist() {
    // Expand the playlist into a local list.
    Intent intent = new Intent(
        "com.music.newpunjabisongs.Audio462569.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio462569_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    builder.name = "Audio462569/playlist_2";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audio462569_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio462569_track_files);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio462569_track_titles);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio462569_track_descriptions);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio462569_track_types);

    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshMenu();
  }

  /**
   * The playlist is handed over through the manager's static setter before the intent is started,
   * so the manager saves this exact list to PLAYLIST_FILE.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.music.newpunjabisongs.Audio462569.PlaylistManager.action.SAVE", null, this,
        Audio462569_PlaylistManager.class);

    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Audio462569_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the second
   * by expanding the playlist from the resource arrays.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    // Load the saved playlist, unless it is older than the given age.
    Intent intent = new Intent(
        "com.music.newpunjabisongs.Audio462569.PlaylistManager.action.LOAD", null, this,
        Audio462569_PlaylistManager.class);

    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliseconds);

    startService(intent);
  }

  /**
   * With the menu item present, its action view is expanded at once; otherwise
   * startProgressWhenReady lets onCreateOptionsMenu expand it once the menu exists.
   */
  private void showRefreshMenu() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Called from the list view as needed to show the context menu for
   * an item.
   *
   * @param pos the position in the list.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int pos) {
    // Nothing is added for a position outside the playlist. Each entry stores pos as its item id,
    // and the ringtone entry also needs telephony because a device without a phone cannot use a
    // ringtone.
    if (playlist != null && playlist.isValidIndex(pos)) {
      AudioItem item = playlist.getItem(pos);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_GROUP_ID, pos, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(RINGTONE_GROUP_ID, pos, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(NOTIFICATION_GROUP_ID,
            pos, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(ALARM_GROUP_ID, pos, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(SHARE_GROUP_ID, pos, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * SRC_IN keeps the icon's shape and replaces its colour with the given one.
   */
  private void updateIndicatorColor(int resId, int color) {
    ImageView img = (ImageView) findViewById(resId);
    if (img != null) {
      img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * -1 asks for the toolbar theme's primary text colour; if the theme attribute does not resolve
   * (0), accentColor keeps its previous value. iconColor is derived from the accent the same way
   * and falls back to the accent itself.
   */
  private void applyThemeColors(int newAccent) {
    // Change the text color of all necessary UI elements.
    if (newAccent == -1) {
      int resId = ThemeUtils.resolveResourceId(this,
          R.attr.toolbar_theme);

      if (resId != 0) {
        newAccent = ThemeUtils.getPrimaryTextColor(
            ThemeUtils.getThemedContext(this, resId));

        accentColor = newAccent;
      }
    } else {
      accentColor = newAccent;
    }

    iconColor = accentColor;
    int resId = ThemeUtils.resolveResourceId(this,
        R.attr.toolbar_theme);

    if (resId != 0) {
      iconColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, resId), accentColor);
    }

    updateIndicatorColor(R.id.play, accentColor);
    updateIndicatorColor(R.id.pause, accentColor);

    TextView view = (TextView) findViewById(
        R.id.track_title);

    if (view != null) {
      view.setTextColor(accentColor);
    }

    view = (TextView) findViewById(
        R.id.time_current);
    if (view != null) {
      view.setTextColor(accentColor);
    }

    updateIndicatorColor(R.id.prev, accentColor);
    updateIndicatorColor(R.id.next, accentColor);

    updateIndicatorColor(R.id.indicator_shuffle, iconColor);
    updateIndicatorColor(R.id.indicator_repeat, iconColor);

    view = (TextView) findViewById(
        R.id.time_total);

    if (view != null) {
      view.setTextColor(accentColor);
    }
  }

  /**
   * Handles a click on a context menu option.
   *
   * @param item the selected menu item.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id holds the list row; NO_POSITION (-1) and unknown groups fall through to the base
    // class.
    int position = item.getItemId();

    if (position != RecyclerView.NO_POSITION) {
      Intent shareIntent = null;
      String listenStatus = "";
      boolean refreshList;
      boolean logEvent = false;

      switch (item.getGroupId()) {
        // Only records the item and opens the progress dialog; onPrepareDialog for that dialog
        // starts the actual lookup.
        case TRACK_INFO_GROUP_ID:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);

            if (ai != null) {
              trackInfoItem = ai;
              showDialog(PROGRESS_DIALOG_ID);
            }
          }

          break;
        case RINGTONE_GROUP_ID:
          if (ringtoneMenuEnabled) {
            // With write-settings access the flow goes straight to the storage permission step;
            // without it the user is first sent to the system settings screen, and
            // onActivityResult resumes the flow.
            if (canWriteSettings()) {
              setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, position);
            } else {
              setRingtoneRequest(RINGTONE_PERMISSION_REQUEST, position);
            }
          }

          break;
        case NOTIFICATION_GROUP_ID:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, position);
            } else {
              setRingtoneRequest(NOTIFICATION_PERMISSION_REQUEST, position);
            }
          }

          break;
        case ALARM_GROUP_ID:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, position);
            } else {
              setRingtoneRequest(ALARM_PERMISSION_REQUEST, position);
            }
          }

          break;
        case SHARE_GROUP_ID:
          if (shareMenuEnabled) {
            if (playlist != null) {
              AudioItem ai =
                  playlist.getItem(position);

              if (ai != null) {
                // formatListeningText wraps its result in the listening_to string, so the fallback
                // below only applies when that formatted text comes out empty.
                listenStatus = formatListeningText(ai);

                if (listenStatus.length() == 0) {
                  listenStatus = getString(R.string.listening_to,
                      DefaultTitleProvider.getTitle(this, themeColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listenStatus);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }

          break;
        // Builds a PendingIntent that asks AudioService to play this row once the cache finishes,
        // carrying the playlist id, the manager's action prefix, the title and a nested
        // PendingIntent that reloads PLAYLIST_FILE. Each PendingIntent gets its own code from
        // RequestCodes.next, so the two are not merged by the system. A bound cache service
        // downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY set goes to
        // AudioCacheService.
        case DOWNLOAD_AND_PLAY_GROUP_ID:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);

            if (ai != null && ai.isDownloadable() && !ai.type.isLive()) {
              int code = RequestCodes.next();

              Intent intent = new Intent(
                  "com.music.newpunjabisongs.audio.action.PLAY", null, this, AudioService.class);

              intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", position);
              intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);

              if (playlist != null) {
                intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_ID", playlist.id);
              }

              intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio462569_PlaylistManager.getActionPrefix());
              String title = ai.title;

              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.music.newpunjabisongs.extra.TITLE", title);
              }

              Intent loadIntent = Audio462569_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);

              intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

              PendingIntent contIntent = PendingIntent.getService(this, code, intent, 0);

              if (contIntent != null) {
                if (cacheService != null) {
                  cacheService.download(ai.uri,
                      false, true, contIntent);
                } else {
                  Intent cacheIntent = new Intent(
                      "com.music.newpunjabisongs.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);

                  cacheIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI",
                      ai.uri);
                  cacheIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT",
                      contIntent);

                  startService(cacheIntent);
                }

                logEvent = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG)
                    .show();
              }
            }
          }

          break;
        // Same as download-and-play but without autoplay; live streams and rows that are not
        // downloadable are skipped.
        case DOWNLOAD_GROUP_ID:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);

            if (ai != null && ai.isDownloadable() && !ai.type.isLive()) {
              if (cacheService != null) {
                cacheService.downloadFile(ai.uri);
              } else {
                Intent cacheIntent = new Intent(
                    "com.music.newpunjabisongs.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);

                cacheIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI",
                    ai.uri);
                cacheIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);

                startService(cacheIntent);
              }
            }
          }

          break;
        case CANCEL_DOWNLOAD_GROUP_ID:
          // Cancelling needs the bound cache service; there is no intent fallback.
          if (playlist != null && cacheService != null) {
            AudioItem ai = playlist.getItem(position);

            if (ai != null) {
              cacheService.cancelDownload(ai.uri);
            }
          }

          break;
        case PLAY_GROUP_ID:
        case PLAY_CACHED_GROUP_ID:
          playTrackAt(position);
          logEvent = true;

          break;
        case PAUSE_GROUP_ID:
          // Pauses only when the row is the current track of the list the service is playing, so a
          // pause on another row has no effect.
          if (audioService != null && playlist != null
              && playlist.isSameList(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());

            startService(intent);
          }

          break;
        case STOP_GROUP_ID:
          if (audioService != null && playlist != null
              && playlist.isSameList(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());

            startService(intent);
          }

          break;
        // For the track now playing from this list, playback is rewound to 0 and, with the cache
        // bound, the cached size is reset; other rows only get the size reset, and only when the
        // cache service is bound. The list is redrawn only if something changed.
        case RESET_GROUP_ID:
          if (audioService != null && playlist != null) {
            refreshList = false;

            if (playlist.isSameList(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(position), 0);
              }

              refreshList = true;
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(position), 0);
              refreshList = true;
            }

            if (refreshList) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        case DELETE_FROM_CACHE_GROUP_ID:
          // Uses the bound cache service if present; otherwise sends a DELETE intent for the row's
          // uri.
          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);

            if (ai != null) {
              if (cacheService != null) {
                cacheService.deleteDownload(ai.uri);
              } else {
                Intent cacheIntent = new Intent(
                    "com.music.newpunjabisongs.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);

                cacheIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI",
                    ai.uri);

                startService(cacheIntent);
              }
            }
          }

          break;
        default:
          return super.onContextItemSelected(item);
      }

      if (logEvent) {
        getEventKey();
        getActivityTitleForAnalytics();
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Builds "title (artist, album, year)" from the non-empty parts, for example title "A", artist
   * "B", no album, year "2000" gives "A (B, 2000)", and title alone with no details stays "A". A
   * web uri is appended after a space; with no title, only the uri is used. The result is then
   * wrapped in the listening_to string.
   */
  private String formatListeningText(AudioItem item) {
    String trackInfo = "";

    if (item != null) {
      String trackTitle = item.title;

      if (trackTitle != null && trackTitle.length() > 0) {
        String artist, album, year;

        artist = item.artist;
        album = item.album;
        year = item.year;

        boolean needArtist = artist != null && artist.length() > 0;
        boolean needAlbum = album != null && album.length() > 0;
        boolean needYear = year != null && year.length() > 0;

        if (needArtist || needAlbum || needYear) {
          trackInfo += trackTitle + " (";

          if (needArtist) {
            trackInfo += artist;

            if (needAlbum) {
              trackInfo += ", " + album;
            }

            if (needYear) {
              trackInfo += ", " + year;
            }
          } else if (needAlbum) {
            trackInfo += album;

            if (needYear) {
              trackInfo += ", " + year;
            }
          } else if (needYear) {
            trackInfo += year;
          }

          trackInfo += ")";
        } else {
          trackInfo += trackTitle;
        }

        if (item.hasWebUri()) {
          if (trackInfo.length() > 0) {
            trackInfo += " ";
          }

          trackInfo += item.uri;
        }
      } else {
        String src = item.uri;

        if (src != null && src.length() > 0) {
          trackInfo += item.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackInfo);
  }

  /**
   * Records the pending type and row, then asks the user to open the system write-settings screen
   * for this package; the return lands in onActivityResult under REQUEST_CHANGE_SETTINGS. The
   * negative button and cancel both clear the pending state.
   */
  private void setRingtoneRequest(int type, int position) {
    pendingPermissionRequest = type;
    pendingTrackIndex = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent setIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI points the settings screen at this app's own entry.
                setIntent.setData(Uri.parse("package:com.music.newpunjabisongs"));
                startActivityForResult(setIntent, REQUEST_CHANGE_SETTINGS);

                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;

                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Second step of the flow, run with write-settings access: asks for WRITE_EXTERNAL_STORAGE if it
   * is missing, with a rationale dialog when the platform says one is due, using the sound type as
   * the request code. If the permission is already granted, the sound is set at once and the
   * pending state is cleared.
   */
  private void setRingtoneWithPermission(int permissionRequest, int position) {
    pendingPermissionRequest = permissionRequest;
    pendingTrackIndex = position;

    boolean hasWriteExternalStorage =
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;

    if (!hasWriteExternalStorage) {
      boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);

      // Explain why the permission is needed, after asking again.
      if (needRationale) {
        showPermissionDialog(getString(
            R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingPermissionRequest is read when the button is clicked, so it still
                    // holds the type stored at the start of this method.
                    ActivityCompat.requestPermissions(Audio462569.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);

                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;

                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // Make a direct request.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            permissionRequest);
      }
    } else {
      switch (permissionRequest) {
        case RINGTONE_PERMISSION_REQUEST:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);

          break;
        case NOTIFICATION_PERMISSION_REQUEST:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);

          break;
        case ALARM_PERMISSION_REQUEST:
          setRingtone(position, RingtoneManager.TYPE_ALARM);

          break;
        default:
          break;
      }

      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid row, that the row is not a
   * live stream, and telephony for the ringtone type; each failure shows its own toast. Success
   * hands the item, the playlist folder and the type to SetRingtoneService.
   */
  private void setRingtone(int position, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          if (item.type.isLive()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
          } else if (!hasTelephony()
                  && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG)
                .show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(
              R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(type)), Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio462569.this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Handles clicks on the Music Center controller buttons.
   *
   * @param view the clicked view (button).
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();

      // Hands this screen's list to the service and plays its current index, or 0 without a
      // playlist.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);

          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());

          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());

          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // While this list is playing, the service moves the track; otherwise only the local
        // current index moves and the rows are redrawn, so the highlight changes without starting
        // playback.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(),
              null, this, audioService.getClass());

          startService(intent);
        } else if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio462569.this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());

          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio462569.this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getShuffleMode();

        // Toggles between the two shuffle modes, reading the current one from preferences first.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              Audio462569.this.getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              Audio462569.this.getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new mode.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                Audio462569.this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                Audio462569.this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                Audio462569.this.getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  private void showPermissionDialog(
      String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument; backing out
    // of the dialog calls the cancel listener instead.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * False for a null uri or one equal to lastBadHtml, so the caller falls back to empty track info
   * instead of querying the stream.
   */
  private boolean isDifferentFromLastBad(String url) {
    return (url != null) && !url.equals(lastBadHtml);
  }

  @Override
  public void onCreate(Bundle savedState) {
    // Order matters here: the controller stub is inflated before the button lookups, the list is
    // set up before refreshList may run, and the saved state is restored before the load decision
    // because showingTrackInfo picks the maximum age.
    super.onCreate(savedState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio462569_activity_title);

    ViewStub controlsView =
        (ViewStub) findViewById(R.id.music_controls);

    if (controlsView != null) {
      controlsView.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id declared in its own layout instead of taking one
      // from the stub.
      controlsView.setInflatedId(View.NO_ID);

      if (controlsView.inflate() == null) {
        controlsView.setVisibility(View.GONE);
      }
    }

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

    ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }

    imgButton = (ImageButton) findViewById(R.id.next);
    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }

    imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }

    imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }

    // Later code uses recyclerView without null checks, so the layout must contain this view.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Improve performance -- size does not change.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = DefaultTitleProvider.getDefaultTitleId(this);
    }

    boolean wasShowingTrackInfo = false;

    // Keys must match those written in onSaveInstanceState, including the literal LastBad7Html.
    if (savedState != null) {
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      wasShowingTrackInfo = showingTrackInfo;

      lastBadHtml = savedState.getString("LastBad7Html");

      trackInfoItem = (AudioItem)
          savedState.getParcelable("GettingTrackInfo");

      // A saved item means a lookup was still running, which counts as showing track info for the
      // load decision below.
      if (trackInfoItem != null) {
        wasShowingTrackInfo = true;
      }

      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

      statusText = savedState.getString("StatusText");

      if (statusText != null) {
        setTitleText(statusText);
      }

      startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    pendingRefresh = false;

    // When the manager is idle, an expandable playlist is loaded from storage (limited to one day,
    // or 0 while track info was showing); otherwise the playlist is built at once from the
    // resource arrays and shown.
    if (!Audio462569_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio462569_track_types,
          R.array.Audio462569_track_files);

      if (playlistExpandable) {
        // Already saved -- load it from storage.
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo
            ? ONE_DAY_MILLISECS : 0L);
      } else {
        // Build the playlist from the resource arrays.
        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.name = "Audio462569/playlist_2";
        Playlist.PlaylistExpander expander = builder.addTracks(this,
            R.array.Audio462569_track_files,
            R.array.Audio462569_track_titles,
            R.array.Audio462569_track_descriptions,
            R.array.Audio462569_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        refreshList();
      }
    } else {
      // While the manager is busy, a fresh start recomputes the expandable flag, while a restart
      // keeps the restored one; if it is expanding, the refresh progress is shown until its
      // broadcast arrives.
      if (savedState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio462569_track_types,
            R.array.Audio462569_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio462569_PlaylistManager.isExpanding(this)) {
        // The playlist manager is currently expanding the playlist.
        showRefreshMenu();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();

    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Starts with colours from the theme; onToolbarSwatchReady may override them later.
    applyThemeColors(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.showBanner(this, (LinearLayout)
        findViewById(R.id.contentAdLayout));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // A managed dialog is created once per id and reused until removeDialog drops it;
    // onPrepareDialog refreshes its content before each showing.
    Dialog dialog;

    switch (id) {
      case TRACK_INFO_DIALOG_ID:
        LayoutInflater inflater =
            LayoutInflater.from(this);

        trackInfoView = inflater.inflate(
            R.layout.audio_track_info,
            null);

        dialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface di, int which) {
                    // Clearing the flag stops onSaveInstanceState and onCreate from reopening the
                    // dialog later.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface di) {
                    showingTrackInfo = false;
                  }
                })
                .create();

        break;
      case PROGRESS_DIALOG_ID:
        dialog = new ProgressDialog(this);

        ((ProgressDialog) dialog).setMessage(getString(
            R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface di) {
            // Cancelling stops the lookup and removes the dialog, so the next request builds a
            // fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;

              removeDialog(PROGRESS_DIALOG_ID);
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
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case TRACK_INFO_DIALOG_ID:
        // Each optional field (artist, album, year, stream status, description) shows its heading,
        // divider and text only when non-empty, so for a live stream, where setShoutcastInfo
        // blanks artist, album and year, only the status and description remain.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView)
              trackInfoView.findViewById(R.id.title_text);

          if (tv != null) {
            String title = trackInfoTitle;

            tv.setText(
                title != null && title.length() > 0
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
          }

          View heading = trackInfoView.findViewById(
              R.id.artist_heading);
          View line = trackInfoView.findViewById(
              R.id.artist_line);

          tv = (TextView)
              trackInfoView.findViewById(
                  R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);

          tv = (TextView) trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);

          tv = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);

          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);

          tv = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              final ScrollView scroller = (ScrollView)
                  trackInfoView.findViewById(R.id.scrollview);

              if (scroller != null) {
                // Posted so the scroll runs after layout, when the content height is known and
                // trackInfoScrollY can be reached.
                scroller.post(new Runnable() {
                  @Override
                  public void run() {
                    scroller.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }

        break;
      case PROGRESS_DIALOG_ID:
        // Starts the lookup for the stored item: live streams are queried remotely unless the uri
        // matches lastBadHtml; assets are read from a descriptor opened in the app's assets; any
        // other uri goes to StreamInfoTask.
        final AudioItem item = trackInfoItem;

        if (item != null) {
          if (item.type.isLive()) {
            if (isDifferentFromLastBad(item.uri)) {
              trackInfoItem = item;
              RemoteInfoTask task = new RemoteInfoTask(new Audio462569_TrackInfoItemCallback(this, item));
              trackInfoTask = task;

              task.execute(new String[] { item.uri });
            } else {
              showTrackInfo(item, TrackInfo2.empty());
            }
          } else {
            trackInfoItem = item;
            Audio462569_TrackInfoDialogCallback notify = new Audio462569_TrackInfoDialogCallback(this, item);

            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(notify);
              trackInfoTask = task;

              try {
                String filename = item.uri;
                String folderName = playlist != null ? playlist.folder : null;

                // Prefixes the playlist folder, so folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                if (folderName != null && !"".equals(folderName)) {
                  filename = folderName +
                      "/" + filename;
                }

                AssetFileDescriptor afd =
                    getAssets().openFd(filename);

                task.execute(new AssetFileDescriptor[] { afd });
              } catch (IOException exc) {
                exc.printStackTrace();

                // Clearing the task and item keeps onSaveInstanceState from recording a lookup
                // that is no longer running.
                trackInfoTask = null;
                trackInfoItem = null;

                if (handler != null) {
                  handler.post(new Audio462569_TrackInfoRunnable(this, item));
                }
              }
            } else {
              StreamInfoTask task = new StreamInfoTask(notify);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
          }
        } else {
          // Didn't find the audio item -- shouldn't happen.
          if (handler != null) {
            handler.post(new Audio462569_TrackInfoErrorRunnable(this));
          }
        }

        break;
      default:
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is set to show as an action even inside the repeated null check; when
    // shareAsAction is off it is removed.
    if (shareAsAction) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item only exists when a refresh action is needed; its reference is kept so
    // showRefreshMenu and hideRefreshMenu can expand and collapse its action view.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    // Repeat choices need a playlist, but the shuffle choices return false after acting, so the
    // base class also receives them through the final OR.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        result = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before the playlist is rebuilt, so refreshList can restore
        // it when the expanded list arrives.
        saveListState();
        expandPlaylist();

        getEventKey();
        getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.share:
        String listenStatus = "";

        // Prefers what the service reports as now playing, followed by the web uri if the track
        // has one; without a track it formats this list's current item, and failing both it uses
        // the default title.
        if (audioService != null && audioService.hasTrack()) {
          String currentTrackTitle = audioService.getNowPlayingText();

          if (currentTrackTitle != null && currentTrackTitle.length() > 0
                  && !currentTrackTitle.equals(getString(R.string.no_track))) {
            listenStatus = getString(R.string.listening_to, currentTrackTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null && currentItem.hasWebUri()) {
            if (listenStatus.length() > 0) {
              listenStatus += " ";
            }

            listenStatus += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listenStatus = formatListeningText(playlist.getCurrentItem());
        }

        if (listenStatus.length() == 0) {
          listenStatus = getString(R.string.listening_to,
              DefaultTitleProvider.getTitle(this, themeColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listenStatus);
        startActivity(shareIntent);

        result = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());

          startService(intent);
        }

        result = true;
        break;
      default:
        result = false;
        break;
    }

    return result || super.onOptionsItemSelected(item);
  }

  /**
   * OFF uses the plain repeat icon in the muted icon colour, ONE_TRACK the repeat-one icon in the
   * accent colour, and ALL_TRACKS the plain icon in the accent colour; the last setColorFilter
   * sets the final tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      int altColor;
      switch (mode) {
        case OFF:
          repeatImage.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          altColor = iconColor;
          break;
        case ONE_TRACK:
          repeatImage.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          altColor = accentColor;
          break;
        case ALL_TRACKS:
          repeatImage.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(
              ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          altColor = accentColor;
          break;
        default:
          repeatImage.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          altColor = iconColor;
      }
      repeatImage.setColorFilter(altColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and the playlist, redraws the indicator and persists it;
   * because getRepeatMode reads the preference first, the stored value is what later reads return.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }

    if (playlist != null) {
      playlist.repeatMode = newMode;
    }

    updateRepeatIndicator(newMode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      Audio462569.this.showToast(message);
    }
  }

  /**
   * The local list is shuffled at once. The service's list is shuffled on its own only when its
   * order differs from the freshly shuffled one, so when both share one instance, as after
   * onServiceConnected adopts it, the tracks are not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist serviceList = audioService != null
        ? audioService.getPlaylist() : null;

    if (serviceList != null) {
      serviceList.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Make sure the items match up before
        // shuffling both internally.
        boolean needIndependentShuffle = (playlist != null
            ? !serviceList.hasSameOrder(playlist) : true);

        if (needIndependentShuffle) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      Audio462569.this.showToast(message);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and only changes its tint to the accent colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      int altColor;
      switch (mode) {
        case SEQUENTIAL:
          shuffleImage.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          altColor = iconColor;
          break;
        case SHUFFLE:
          altColor = accentColor;
          break;
        default:
          shuffleImage.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          altColor = iconColor;
      }
      shuffleImage.setColorFilter(altColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Ticks the submenu entries that match the current saved modes before the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subItem = item.getSubMenu();

      if (subItem != null) {
        MenuItem selItem = subItem.findItem(
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (selItem != null) {
          selItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);

    if (item != null) {
      SubMenu subItem = item.getSubMenu();

      if (subItem != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int listenerId = R.id.repeat_mode_off;

        switch (repeatMode) {
          case ONE_TRACK:
            listenerId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            listenerId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem selItem = subItem.findItem(listenerId);

        if (selItem != null) {
          selItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * TrackInfo2.empty() is compared by identity as the "no info" marker. With info, the title gains
   * two line breaks and the stream title, and the status lists online or offline (status != 0
   * means online), the current and unique listeners, the peak, the maximum and the bitrate, one
   * per line. Artist, album and year are blanked so the dialog hides them.
   */
  private void setShoutcastInfo(AudioItem item, TrackInfo2 info) {
    String status;

    if (info != null && info != TrackInfo2.empty()) {
      String lineBreak = System.getProperty("line.separator");

      trackInfoTitle = (info.getStreamTitle().length() > 0)
              ? item.title +
              lineBreak + lineBreak +
              info.getStreamTitle()
              : item.title;

      status = getString(
          info.status != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline) + lineBreak +
              getString(R.string.metadata_current_listeners,
                      Integer.valueOf(info.currentListeners),
                      Integer.valueOf(info.uniqueListeners)) + lineBreak +
              getString(R.string.metadata_peak_listeners,
                      Integer.valueOf(info.peakListeners)) + lineBreak +
              getString(R.string.metadata_max_listeners,
                      Integer.valueOf(info.maxListeners)) + lineBreak +
              getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    } else {
      trackInfoTitle = item.title;
      status = "";
    }

    trackInfoShoutcast = status;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the lookup state at once, then posts the dialog work through the handler, so it can be
   * called from a task callback. Once on the handler's thread it removes the progress dialog,
   * fills the fields, resets the scroll to the top and shows the info dialog.
   */
  void showTrackInfo(
      final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Audio462569.this.removeDialog(PROGRESS_DIALOG_ID);

          setShoutcastInfo(item, info);

          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(TRACK_INFO_DIALOG_ID);

          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Hands the playlist to the service, keeping the service's current
   * track selected in it.
   */
  private void syncCurrentTrack(Playlist newList) {
    // Hands newList to the service, but first carries over the service's current track. When the
    // service holds a different instance that still describes the same tracks, the track is found
    // by the stored index if that row still matches the service's current item, else by the item,
    // else by its uri. For example, a current track that moved from row 3 to row 5 is found at 5.
    // A service list of other tracks makes it return without handing anything over.
    if (audioService != null && newList != null) {
      Playlist servicePlaylist =
          audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.checkState();

        if (!servicePlaylist.sameAs(playlist)) {
          if (!servicePlaylist.isSameList(newList)) {
            return;
          }

          int currentIndex = servicePlaylist.getCurrentIndex();

          if (currentIndex == -1 ||
                  !AudioItem.areSame(
                          servicePlaylist
                                  .getItem(currentIndex),
                          audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
              currentIndex = newList.indexOf(item);

              if (currentIndex == -1) {
                currentIndex = newList.indexOfUri(item.uri);
              }
            } else {
              currentIndex = -1;
            }
          }

          if (newList.isValidIndex(currentIndex)) {
            newList.setCurrentIndex(currentIndex);
          }
        }

        // Copying the state lets the rows show playing or paused correctly for the new instance.
        newList.playbackState =
            audioService.getPlaybackState();
      }

      audioService.setPlaylist(newList);
      audioService.resumePosition = 0;
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    getEventKey();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saved here so that the next refreshList or a restart can restore the scroll.
    saveListState();

    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    // The request code tells which sound was chosen; an empty grantResults array means the request
    // was interrupted, so nothing is set. The pending state is cleared in every case.
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_PERMISSION_REQUEST:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      case ALARM_PERMISSION_REQUEST:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }

        break;
      default:
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults);

        break;
    }

    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    // The result code is not used; the write-settings access is checked again, and if present the
    // flow continues to the storage permission step with the remembered type and row.
    if (requestCode == REQUEST_CHANGE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1
                && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, resultData);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On returning to the screen, an expanded playlist is expanded again and a saved one is
    // reloaded if it is at most a day old; other statuses leave the list as it is.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio462569_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(ONE_DAY_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is only present while a lookup runs; onCreate treats its presence as a sign that
    // track info was showing.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll is read from the live dialog so onPrepareDialog can restore it after recreation.
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);

      if (v != null) {
        trackInfoScrollY = v.getScrollY();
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
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType =
        PodcastPreferences.getPlayerType(this);

    // Binding with the START action creates the service if needed; the bind is skipped when one is
    // already in place or requested.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent =
          new Intent("com.music.newpunjabisongs.audio.action.START",
            null,
            this,
            AudioService.class);

      intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);

      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // All three receivers use the local broadcast manager, so only broadcasts sent inside this app
    // reach them.
    if (audioReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
          "com.music.newpunjabisongs.broadcast.STATE_CHANGED");

      filter.addAction("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.music.newpunjabisongs.broadcast.POSITION_CHANGED");
      filter.addAction("com.music.newpunjabisongs.broadcast.TRACK_CHANGED");
      filter.addAction("com.music.newpunjabisongs.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
          "com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.music.newpunjabisongs.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
          "com.music.newpunjabisongs.Audio462569.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction(
          "com.music.newpunjabisongs.Audio462569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.music.newpunjabisongs.Audio462569.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.music.newpunjabisongs.Audio462569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.music.newpunjabisongs.Audio462569.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // The seek bar and labels are refreshed at once; if the service is not connected yet, they
    // show the no-track state until onServiceConnected refreshes them again.
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable list is saved unless the manager is already saving or expanding it, which
    // keeps two writes to PLAYLIST_FILE from overlapping.
    if (playlistExpandable &&
        !Audio462569_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);

      serviceBound = false;
      bindRequested = false;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Both views are looked up again on the next refresh or title change.
    titleView = null;
    seekBar = null;

    // Hide the update icon, so it will only be shown again
    // when it's needed.
    hideRefreshMenu();
  }

  @Override
  public void onDestroy() {
    // A running lookup is cancelled so its callback doesn't touch a destroyed activity's dialogs.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onToolbarSwatchReady(int newColor, int newTextColor) {
    // -1 means no toolbar colour was found, so the controller background is left alone;
    // applyThemeColors treats a -1 text colour as "derive from theme".
    if (newColor != -1) {
      toolbarColor = newColor;

      LinearLayout controlLayout =
          (LinearLayout) findViewById(R.id.music_controls);

      if (controlLayout != null) {
        controlLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(newTextColor);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every broadcast is dropped unless the service is playing this screen's list, so a second
      // playlist screen does not react to the first one's playback.
      String action = intent.getAction();

      // Ignore broadcast messages from other playlists.
      if (!isPlayingCurrentPlaylist()) return;

      String title;

      if ("com.music.newpunjabisongs.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra(
            "com.music.newpunjabisongs.extra.STATE");

        intent.getIntExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);

        // valueOf throws for a missing or unknown state name. Preparing shows the new title with
        // the pause button and zeroed time, Stopped resets the controls, Playing does a full
        // refresh, and Paused starts the blinking time; the rows are redrawn after every state
        // change.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            startTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");

            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            startTitleBlink();

            // The title is blanked only if it isn't already the no-track text.
            if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            startTitleBlink();

            break;
          case Paused:
            updatePlayPauseButtons(false);

            if (titleBlinker != null) {
              titleBlinker.start();
            }

            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.music.newpunjabisongs.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position =
              intent.getIntExtra("com.music.newpunjabisongs.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);

          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        title = intent.getStringExtra(
            "com.music.newpunjabisongs.extra.NOW_PLAYING_TEXT");

        // An empty or missing text becomes the no-track text; a real text is shown blank while the
        // service is stopped and the title is not already the no-track text.
        if (title != null && title.length() != 0) {
          // Only display the blank state if actually stopped, not
          // simply not playing yet.
          if (audioService != null
              && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        } else {
          title = getString(R.string.no_track);
        }

        setTitleText(title);
      } else if (!"com.music.newpunjabisongs.broadcast.TRACK_CHANGED".equals(action)
          && "com.music.newpunjabisongs.broadcast.ERROR".equals(action)) {
        title = intent.getStringExtra(
            "com.music.newpunjabisongs.extra.ERROR_MESSAGE");

        if (title != null) {
          setTitleText(title);
        }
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
   * Adopts playlists announced by the manager. stillMatch is computed before the list is replaced:
   * it is true when the service has no list or holds the same tracks as the old list, and only
   * then is the new list given to the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean stillMatch;

      if ("com.music.newpunjabisongs.Audio462569.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
        stillMatch =
            (audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameList(playlist)));

        // The modes are read before the swap because the loaded list brings its own stored modes,
        // which the saved choices then override.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList =
            Audio462569_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;

          // Override the repeat and shuffle modes if set
          // prior to loading.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncCurrentTrack(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded list is saved back right away under PLAYLIST_FILE.
          savePlaylist();

          if (stillMatch) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          refreshPlaybackUi();

          // Restart the blinker if playback is in the Paused state.
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.music.newpunjabisongs.Audio462569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
        // No saved list could be used, so it is rebuilt from the resource arrays and announced
        // later as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.music.newpunjabisongs.Audio462569.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
        // Same steps as the loaded case, but without saving, because expandPlaylist already asked
        // the manager to save, and it also ends the refresh progress.
        stillMatch =
            (audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameList(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList =
            Audio462569_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;

          // Override the repeat and shuffle modes if set
          // prior to loading.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncCurrentTrack(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (stillMatch) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }

        hideRefreshMenu();
      } else if (!"com.music.newpunjabisongs.Audio462569.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
          && "com.music.newpunjabisongs.Audio462569.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
        // valueOf throws for an unknown status; only ERROR_EXPANDING has an effect, ending the
        // refresh progress.
        String status = intent.getStringExtra(
            "com.music.newpunjabisongs.PlaylistManager.extra.STATUS");

        if (status != null) {
          PlaylistStatus ps = PlaylistStatus.valueOf(status);

          switch (ps) {
            case ERROR_EXPANDING:
              hideRefreshMenu();

              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records with the files on disk and with the service's playback,
   * off the main thread, and returns a Boolean saying whether any record changed. The activity
   * field must be set before execute, since doInBackground reads it at once.
   */
  final class CacheSyncTask
          extends AsyncTask {
    Audio462569 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist list = activity.playlist;
      boolean changed = false;

      if (list != null && activity.cacheService != null) {
        boolean keepCachedFiles = CacheSettings.isCacheEnabled();
        boolean autoDownloadSwitch = CacheSettings.isAutoDownload();

        if (activity.audioService != null) {
          // current is the service's item only when the service plays this list; otherwise a
          // placeholder from AudioItem.empty() is used.
          boolean sameList = activity.playlist.isSameList(
                  activity.audioService.getPlaylist());

          AudioItem current =
                  sameList
                          ? activity.audioService.getCurrentItem()
                          : AudioItem.empty();

          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String src = item.uri;
              boolean testCurrent = item.matches(current);

              // A downloaded record whose file is gone, or whose cache is disabled, loses its
              // downloaded flag; a DOWNLOADED state without the flag regains the flag if the file
              // exists and otherwise falls back to NONE.
              if (activity.cacheService.isInCache(src)) {
                CacheItem ci =
                        activity.cacheService.getItem(src);

                if (ci.downloaded) {
                  if (!(keepCachedFiles && activity.cachedFileExists(ci.fileName))) {
                    activity.cacheService.setItemDownloaded(src, false);

                    changed = true;
                  }
                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepCachedFiles && activity.cachedFileExists(ci.fileName)) {
                    activity.cacheService.setItemDownloaded(src, true);
                  } else {
                    activity.cacheService.setItemStatus(src,
                        CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState cacheState = ci.state;

                // With auto-download on, QUEUED rows are downloaded unless they are live or not
                // downloadable; a PLAYING or STREAMING mark on a row that is not the current track
                // of this list becomes STOPPED.
                if (autoDownloadSwitch
                        && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING
                  || cacheState == CacheItem.CacheState.STREAMING)
                    && (!sameList || !testCurrent)) {
                  activity.cacheService.setItemStatus(src,
                          CacheItem.CacheState.STOPPED);

                  changed = true;
                }
              }

              // The current track's record follows the service: streaming or playing while it
              // plays, paused while it is paused. A stopped service leaves the record as it is.
              if (sameList && testCurrent) {
                CacheItem.CacheState state;

                if (activity.audioService.isPlaying()) {
                  state = activity.audioService.isStreaming()
                      ? CacheItem.CacheState.STREAMING
                      : CacheItem.CacheState.PLAYING;
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }

                  state = CacheItem.CacheState.PAUSED;
                }

                activity.cacheService
                        .setItemStatus(src, state);

                changed = true;
              }
            }
          }
        } else {
          // Without a service only the downloaded flags are reconciled, using the same rules as
          // above.
          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String src = item.uri;

              if (activity.cacheService.isInCache(src)) {
                CacheItem ci =
                        activity.cacheService.getItem(src);

                if (ci.downloaded) {
                  if (keepCachedFiles && activity.cachedFileExists(ci.fileName)) {
                    continue;
                  }

                  activity.cacheService.setItemDownloaded(src, false);
                } else {
                  if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if (keepCachedFiles && activity.cachedFileExists(ci.fileName)) {
                    activity.cacheService.setItemDownloaded(src, true);
                  } else {
                    activity.cacheService.setItemStatus(src,
                        CacheItem.CacheState.NONE);
                  }
                }

                changed = true;
              }
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(final Object result) {
      // doInBackground returns a Boolean on every path, so the cast and unboxing hold; a cancelled
      // task or a missing list leaves the rows untouched.
      Boolean changed = (Boolean) result;

      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter =
                activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
