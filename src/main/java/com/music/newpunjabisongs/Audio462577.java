/*
 * Runs a playlist screen that plays audio through a bound AudioService and tracks its state. The
 * playlist comes from a playlist-manager service, which loads it from a saved file or expands it
 * from resource arrays, and results come back as local broadcasts. Control intents that carry a
 * track index tell the service what to play. Three receivers, registered in onStart and removed in
 * onStop, turn service state, ringtone results and playlist results into UI updates. The fields
 * playlist, audioService, the pending permission fields and the pending track-info fields link
 * these steps: for example, the service connection matches its playlist to ours and uses up any
 * pending auto-play request. Track details are fetched by background tasks started from dialog 3
 * and shown in dialog 2, and their text is kept across recreation in the saved instance state.
 */
package com.music.newpunjabisongs;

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
 * Handles clicks on its own player buttons through onClick, and row clicks and context-menu
 * requests from PlaylistAdapter rows; refreshPlaylistView passes this activity to the adapter as
 * both of those listeners.
 */
public class Audio462577 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

  private static boolean firstRun = true;

  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

  // Menu items
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation is asked for before the refresh menu item exists;
   * onCreateOptionsMenu starts the animation once it does. The flag is kept in the saved state so
   * the request survives recreation.
   */
  private boolean startProgressWhenReady;

  // Details to display
  AudioItem pendingTrackInfoItem;
  /**
   * True while the track-info dialog (id 2) should be shown; its OK button and cancel listener
   * clear it, and it is saved and restored so a recreated activity refills the dialog.
   */
  boolean showingTrackInfo;
  /**
   * The trackInfo* strings are the dialog's contents; updateTrackInfo fills them and
   * onPrepareDialog shows each non-empty one in its own section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the description inside the track-info dialog; it is read from the view in
   * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The running detail fetch, if any; it is cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml compares an item's URI with this value, and a live stream whose URI matches it skips
   * the remote fetch and shows empty stream info. It is volatile so a value written on one thread
   * is seen by readers on other threads.
   */
  volatile String lastBadHtml;
  // Details view
  private View trackInfoView;

  /**
   * The UI's playlist. It can be replaced by the service's own instance when both hold the same
   * list (onServiceConnected), or by the manager's shared playlist when a load or expansion
   * finishes.
   */
  private Playlist playlist;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh menu item; it is true for expandable
   * playlists and kept across recreation.
   */
  private boolean needRefreshAction;
  // Playlist expansion
  private boolean playlistExpandable;
  /**
   * When true, the service connection or a playlist refresh plays track 0 and then clears the
   * flag; autoPlayTrack takes priority over it.
   */
  private boolean pendingAutoPlay;

  /**
   * Background reconciliation of cache states; onStop cancels it so it does not keep running after
   * the screen is hidden.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Builds the string "audio_event" by lowercasing "Audio" and adding the suffix.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  // Current playlist UI
  protected RecyclerView recyclerView;
  /**
   * Its first fully visible row is saved under "listIndex" on pause and refresh, and restored on
   * each playlist refresh.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * A value of -1 means not resolved yet; onCreate fills it from DefaultTitleProvider, and the
   * share actions use it for fallback text when a track cannot be described.
   */
  int appTitleResId = -1;
  /**
   * Created once by showToast and reused, so each new message replaces the text of the same Toast.
   */
  private Toast toast = null;
  // Whether the contents are part of a retained dialog
  private boolean retainingInstance;
  /**
   * Tint for the play, pause, previous and next buttons, the time and title text, and the active
   * mode indicators; applyThemeColors sets it.
   */
  private int accentColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives it
   * from the toolbar theme.
   */
  private int toolbarIconColor = -536870913;
  /**
   * Background for the player control bar, taken from the toolbar swatch in onToolbarSwatchReady.
   */
  private int toolbarSwatchColor;
  /**
   * Display rotation recorded in onCreate; -1 means it has not been read.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. It is used
   * once, by onServiceConnected or refreshPlaylistView, and reset to -1 so a later reconnect does
   * not start it again.
   */
  private int autoPlayTrack = -1;
  /**
   * Created while the activity is being built on the main thread, so posted work such as showing
   * dialogs runs on the UI thread.
   */
  private final Handler handler = new Handler();

  // Which context menu features are enabled
  private boolean ringtoneEnabled = true;
  /**
   * These flags gate which context-menu entries are added and acted on; shareActionEnabled instead
   * controls the share action in the toolbar.
   */
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;

  // Map the audio player
  private AudioService audioService;
  /**
   * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding is set
   * when bindService is called and cleared in onStop together with serviceBound, so onStart does
   * not start a second bind while one is pending or live.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each receiver is non-null only while registered; onStop unregisters it and sets it to null so
   * the next onStart registers a new one.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  // Connection to the audio player service
  private ServiceConnection playerConnection = new ServiceConnection() {

    // Runs when the bind from onStart or playTrack completes. It stores the service, redraws the
    // controls, matches the service's playlist to ours, and then starts any pending auto-play.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {

      // Keep a reference to the player service
      ServiceBinder player_binder = (ServiceBinder) binder;
      // serviceRef.get() can return null, which is why each later use of audioService checks it
      // first.
      audioService = (AudioService) player_binder.serviceRef.get();
      serviceBound = true;

      // Redrawn before the playlists are matched, so the controls show the service's current state
      // straight away.
      updatePlayerUi();

      // A paused session of this playlist makes the elapsed-time display blink until play or stop.
      if (audioService != null && isPlayingCurrentPlaylist()
        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTitleBlink();
      }

      // Verify the playlist held by the service matches ours
      if (playlist != null && audioService != null) {
        Playlist service_playlist = audioService.getPlaylist();
        if (service_playlist != null && service_playlist.size() != 0) {
          // When the service already holds the same list, the UI takes the service's instance, so
          // both share one current index and one shuffle order. A service holding no list or an
          // empty one is given ours instead. Both paths reset resumePosition and turn auto-resume
          // off.
          if (playlist.isSameList(service_playlist)) {
            playlist = service_playlist;
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // Update the playlist in the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(service_playlist);
            }
          }
        } else {
          // Point the service at the UI playlist
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        }

        // Are we supposed to auto-play the track?
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      // Indicators follow the saved modes whether or not the playlists matched.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {

      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * While set, downloads, deletes, cancels and cache checks call this service directly; while it
   * is null, the same requests are sent as intents to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {

      ServiceBinder cache_binding = (ServiceBinder) binder;
      cacheService = (AudioCacheService) cache_binding.serviceRef.get();
      cacheServiceBound = true;
      // Chooses the cache index file first and then preloads this screen's own cache file.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preload("Audio462577_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {

      cacheServiceBound = false;
      // Also drops the pending loader, since it was tied to the lost service.
      pendingInfoLoader = null;
    }
  };
  private AudioCacheApi pendingInfoLoader;
  // Blinking of the current time display
  private boolean titleVisible = false;
  /**
   * Each tick switches the elapsed-time view: titleVisible starts false, so the first tick hides
   * the view and the second shows it again. stopTitleBlink leaves the view visible.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        // Next state
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Moves the seek bar and elapsed time on from the service position. It posts itself again after
   * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop. A
   * position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(formatTime(progress));
          } else {
            seekBar.setProgress(progress);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Views are looked up lazily and cached. onStop sets trackTitleView and seekBar to null so they
   * are looked up again against the current layout.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  // Get formatted description of an audio item
  private String describeItem(AudioItem item) {
    // Builds share text as title (album, artist, year) using only the non-empty parts, then adds
    // the URI for web items. With title "Song", album "B", artist "A" and no year the result is
    // "Song (B, A)". An item with no title falls back to its URI alone. Everything is wrapped in
    // the listening_to string, so a null item still gives that string with an empty title.
    String title = "";
    if (item != null) {
      String audio_title = item.title;
      if (audio_title != null && audio_title.length() > 0) {
        String album_name = item.album;
        String artist_name = item.artist;
        String release_date = item.year;
        boolean has_album = album_name != null && album_name.length() > 0;
        boolean has_artist = artist_name != null && artist_name.length() > 0;
        boolean has_release_date = release_date != null && release_date.length() > 0;
        if (has_album || has_artist || has_release_date) {
          // title: [audio title] ([album name], [artist-name], [release-date])
          audio_title += " (";
          if (has_album) {
            audio_title += album_name;
            if (has_artist) {
              audio_title += ", ";
              audio_title += artist_name;
            }
            if (has_release_date) {
              audio_title += ", ";
              audio_title += release_date;
            }
          } else if (has_artist) {
            audio_title += artist_name;
            if (has_release_date) {
              audio_title += ", ";
              audio_title += release_date;
            }
          } else if (has_release_date) {
            audio_title += release_date;
          }
          audio_title += ")";
        }
        if (item.hasWebUri()) {
          title = (audio_title.length() > 0 ? audio_title + " " : audio_title) + item.uri;
        } else {
          title = audio_title;
        }
      } else {
        String audioUri = item.uri;
        if (audioUri != null && audioUri.length() > 0) {
          // The title is the URL
          title = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, title);
  }

  // Pending permission request
  private int permissionRequestCode = -1;
  /**
   * Remembers which sound type (1 ringtone, 2 notification, 3 alarm, matching the context-menu
   * groups) and which row are waiting on permission prompts; -1 means nothing is pending.
   */
  private int permissionTrackIndex = -1;

  /**
   * Called once write-settings access is available. If storage permission is already granted, it
   * sets the sound at once. Otherwise it explains the request in a dialog, or asks directly, and
   * leaves the pending fields for onRequestPermissionsResult. The request code passed to the
   * system is the sound type, so the result can be routed by type.
   */
  private void setOrRequestPermission(int requestCode, final int trackIndex) {

    // Can we set the ringtone?
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    boolean set = false;
    switch (ContextCompat.checkSelfPermission(Audio462577.this,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      case PackageManager.PERMISSION_GRANTED:

        // Can access external storage
        switch (requestCode) {
          case 1: // Ringtone
            startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
          case 2: // Notification
            startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
          case 3: // Alarm
            startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }

        set = true;
        break;
      default:
        // Can't access external storage
        if (ActivityCompat.shouldShowRequestPermissionRationale(Audio462577.this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          // Explain why the permission is needed
          showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Request the permissions
                    ActivityCompat.requestPermissions(Audio462577.this,
                      new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
              }
            }
          );
        } else {
          ActivityCompat.requestPermissions(Audio462577.this,
            new String[]{
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
        }
        break;
    }
    // Pending state is cleared here only when the sound was set synchronously; the request paths
    // keep it until the result arrives.
    if (set) {
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  // Load the playlist
  private void loadPlaylist(long expiryMillis) {

    // Use the playlist manager to load the playlist
    Intent intent = new Intent("com.music.newpunjabisongs.Audio462577.PlaylistManager.action.LOAD",
      null,
      this,
      Audio462577_PlaylistManager.class);
    // expiryMillis is sent as the maximum age allowed for the saved playlist file. onCreate passes
    // 0 or one day (1000*60*60*24 = 86,400,000 ms), and onRestart passes the same day value. The
    // result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio462577_playlist.json");
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
    startService(intent);
  }

  // Fill in the track info fields from the item and any stream metadata
  private void updateTrackInfo(AudioItem item, TrackInfo2 info) {

    // With stream metadata, the title becomes the item title, a blank line and the stream title,
    // and the streaming section lists status, listeners, peak, maximum and bitrate, one per line.
    // Without metadata only the item title is used. Artist, album and year are set empty on both
    // paths, so onPrepareDialog hides those sections.
    String shout_cast;
    if (info != null && info != TrackInfo2.empty()) {
      String line_separator = System.getProperty("line.separator");
      trackInfoTitle = info.getStreamTitle().length() > 0
        ? item.title + line_separator + line_separator + info.getStreamTitle()
        : item.title;
      shout_cast = getString(info.status != 0 ? R.string.metadata_status_online :
        R.string.metadata_status_offline);
      shout_cast += line_separator;
      shout_cast += getString(R.string.metadata_current_listeners,
        info.currentListeners,
        info.uniqueListeners);
      shout_cast += line_separator;
      shout_cast += getString(R.string.metadata_peak_listeners, info.peakListeners);
      shout_cast += line_separator;
      shout_cast += getString(R.string.metadata_max_listeners, info.maxListeners);
      shout_cast += line_separator;
      shout_cast += getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      shout_cast = "";
    }
    trackInfoShoutcast = shout_cast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  // Show detailed track information
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

    // Show track information in a dialog
    trackInfoTask = null;
    // The task and pending item are cleared first so that, after recreation, onCreate does not
    // treat the finished fetch as still running. The dialog work is posted so it runs on the UI
    // thread whichever thread calls this: the progress dialog is removed, the fields are filled,
    // and dialog 2 is shown from the top.
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {

          removeDialog(3);

          // Update the track info
          updateTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  // Update the shuffle indicator to show the shuffle mode
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {

    // SHUFFLE keeps the current drawable and takes the accent tint; every other mode resets the
    // shuffle icon to the neutral toolbar tint.
    ImageButton shuffle_indicator = findViewById(R.id.indicator_shuffle);
    if (shuffle_indicator != null) {
      switch (shuffle_mode) {
        case SEQUENTIAL:
          shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle_indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffle_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle_indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  // Set the shuffle mode
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

    // Store the shuffle mode in the current playlist
    if (playlist != null) {
      // The mode is stored on our playlist and on the service's playlist, saved under
      // "PLAYLIST_MODE", and a toast is shown only when a non-empty message is passed (the menu
      // passes null). Turning shuffle on reshuffles our list immediately.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Find the currently playing playlist on the service
    Playlist service_playlist = null;
    if (audioService != null) {
      service_playlist = audioService.getPlaylist();
    }

    // Tell the service to use the new shuffle mode and shuffle the playlist if different
    if (service_playlist != null) {
      service_playlist.shuffleMode = mode;
      // The service's list is reshuffled only when its order differs from ours, or when we have no
      // list, so a service list that already matches ours is not shuffled a second time.
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
        (playlist == null || !service_playlist.hasSameOrder(playlist))) {
        service_playlist.shuffle();
      }
    }

    // Update the shuffle indicator
    updateShuffleIndicator(mode);

    // Save the shuffle mode setting
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the mode is on disk before the next getSavedShuffleMode
        // reads it.
        editor.commit();
      }
    }

    // Show the new shuffle mode to the user
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // Update the repeat indicator to show the repeat mode
  private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {

    // ONE_TRACK is the only mode that shows the repeat-one icon; ONE_TRACK and ALL_TRACKS take the
    // accent tint, and OFF uses the toolbar icon tint.
    ImageView repeat_indicator = findViewById(R.id.indicator_repeat);
    if (repeat_indicator != null) {
      switch (repeat_mode) {
        case OFF:
          repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat_indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat_indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeat_indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat_indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  // Set the repeat mode
  private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message) {

    // Update the player service with the new mode
    if (audioService != null) {
      // The mode is pushed to the service, stored on our playlist, saved under "REPEAT_MODE", and
      // shown as a toast when a message is given. The repeat button in onClick cycles OFF, then
      // ONE_TRACK, then ALL_TRACKS, then back to OFF.
      audioService.setRepeatMode(repeat_mode);
    }

    // Update the playlist
    if (playlist != null) {
      playlist.repeatMode = repeat_mode;
    }

    // Update the indicator
    updateRepeatIndicator(repeat_mode);

    // Save the repeat mode
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat_mode.name());
        editor.commit();
      }
    }

    // Show the new repeat mode to the user
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // Show a dialog to allow the user to confirm an action
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {

    // Both buttons share one click listener, which tells them apart by the BUTTON_POSITIVE or
    // BUTTON_NEGATIVE id it receives; back or an outside touch goes to cancelListener instead.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  // Show / hide the play and pause buttons
  private void updatePlayPauseButtons(boolean is_playing) {

    // The pause button shows only when playback is running on this screen's playlist, so playback
    // started for another list leaves the play button showing. When both views exist, one is
    // VISIBLE and the other GONE.
    is_playing = is_playing && isPlayingCurrentPlaylist();

    // Show / hide the play button
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (is_playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Show/hide the pause button
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (is_playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Return true if a cached copy of the file exists on storage
  private boolean isCachedFilePresent(String fileName) {

    // False while the cache service is unbound or the name is empty; otherwise it checks the file
    // at the path the service reports.
    return cacheService != null && fileName != null && fileName.length() > 0
      && new File(cacheService.getFilePath(fileName)).exists();
  }

  // Return true if the specified HTML is different from known HTML
  private boolean isNewHtml(String html) {

    // A null value counts as not new.
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Converts a millisecond position into the display text used by the seek bar labels.
   */
  private static String formatTime(int millis) {
    return TimeFormatter.format(millis);
  }

  // Request permissions to modify the system settings
  private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {

    // From API 23, changing system sounds needs a grant made on a settings screen. After
    // confirmation this opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50,
    // and onActivityResult then continues into setOrRequestPermission with the stored type and
    // row.
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          switch (id) {
            case DialogInterface.BUTTON_POSITIVE:
              // Request the permissions
            {
              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.music.newpunjabisongs"));
              startActivityForResult(intent, 50);
            }
            break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              permissionTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
        }
      }
    );
  }

  // Pass the freshly loaded playlist to the service, keeping its current track
  private void syncServicePlaylist(Playlist new_playlist) {

    // At the call sites, playlist already refers to new_playlist. If the service holds a different
    // object with different content, this returns and the service keeps its own list. For the same
    // content, the playing track is located again: first by the service's index if that row still
    // holds the current item, otherwise by item equality, then by URI. The state is copied and the
    // new list handed over. A service with no list receives the new one directly.
    if (audioService != null && new_playlist != null) {
      Playlist service_playlist = audioService.getPlaylist();
      if (service_playlist != null) {
        Playlist.checkState();
        if (!service_playlist.sameAs((Object) playlist)) {
          if (!service_playlist.isSameList(new_playlist)) {
            return;
          }
          // Get the currently playing track
          int index = service_playlist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(service_playlist.getItem(index),
            audioService.getCurrentItem())) {
            AudioItem check_item = audioService.getCurrentItem();
            if (check_item != null) {
              index = new_playlist.indexOf(check_item);
              if (index == -1) {
                index = new_playlist.indexOfUri(check_item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (new_playlist.isValidIndex(index)) {
            new_playlist.setCurrentIndex(index);
          }
        }
        new_playlist.playbackState = audioService.getPlaybackState();
      }
      // Pass the player state on to the new playlist
      audioService.setPlaylist(new_playlist);
      audioService.resumePosition = 0;
    }
  }

  // Show temporary (Toast) message
  private void showToast(String message) {

    // Empty or null messages are ignored.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Set theme colours
  private void applyThemeColors(int prevailing_color) {

    // -1 means no colour was supplied, so the accent is taken from the toolbar theme's primary
    // text colour; if that theme attribute is missing, the previous accent stays. The indicator
    // tint is then derived from the accent through the same theme.
    if (prevailing_color == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        prevailing_color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
        accentColor = prevailing_color;
      }
    } else {
      accentColor = prevailing_color;
    }
    toolbarIconColor = accentColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
    }
    // Tint the UI elements
    ImageView play_button = findViewById(R.id.play);
    if (play_button != null) {
      play_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause_button = findViewById(R.id.pause);
    if (pause_button != null) {
      pause_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView track_title = findViewById(R.id.track_title);
    if (track_title != null) {
      track_title.setTextColor(accentColor);
    }
    TextView current_time = findViewById(R.id.time_current);
    if (current_time != null) {
      current_time.setTextColor(accentColor);
    }
    ImageView prev_button = findViewById(R.id.prev);
    if (prev_button != null) {
      prev_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next_button = findViewById(R.id.next);
    if (next_button != null) {
      next_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle_button = findViewById(R.id.indicator_shuffle);
    if (shuffle_button != null) {
      shuffle_button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat_button = findViewById(R.id.indicator_repeat);
    if (repeat_button != null) {
      repeat_button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView total_time = findViewById(R.id.time_total);
    if (total_time != null) {
      total_time.setTextColor(accentColor);
    }
  }

  // Set an item as the ringtone, notification or alarm
  private void startSetRingtone(int trackIndex, int type) {

    // Validate the context
    boolean cancel = false;
    // Checks are made in order: storage mounted, a playlist, a valid row, not a live stream, and
    // telephony for the ringtone type. Each failure shows a long toast and stops. On success
    // SetRingtoneService gets the item, its folder and the type, and reports back through a
    // RINGTONE_SET or ERROR broadcast.
    if (!isExternalStorageMounted()) {
      String message = getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      cancel = true;
    }

    if (!cancel) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // Initiate a background service to set the audio item based on the type
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  // Update the total time display
  private void setTotalTimeText(String text) {

    // Looks the view up on first use and ignores the text when the layout has no such view.
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  // Play a new track
  private void playTrack(int index) {

    // Update the playlist to point to the new track
    if (playlist != null) {
      // The row is read from the adapter, so recyclerView must already be set up. Nothing is sent
      // unless the service reference exists. The service gets our playlist with resume turned off,
      // and the play intent carries TRACK_INDEX.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audio_item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (audio_item != null && audioService != null) {
      audioService.setPlaylist(playlist);

      // Update the new track
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);

      // Send the new track to the audio player
      Intent intent = new Intent(audioService.getPlayAction(),
        null,
        this,
        audioService.getClass());
      intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes updatePlayerUi replace the title with the service's
      // now-playing text.
      trackTitleView = null;

      // If not already bound then bind and use the onServiceConnected callback
      if (!serviceBound) {
        // If the connection was lost, binding again with the same intent lets onServiceConnected
        // redraw the UI; otherwise the UI is redrawn at once.
        serviceBinding = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  private void setCurrentTimeText(String text) {

    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  // Get the text name for a sound type
  private String getSoundTypeName(int type) {

    // Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
    // and the callers here pass only the three supported types.
    int titleId = 0;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        titleId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        titleId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        titleId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    return getString(titleId);
  }

  /**
   * A copy of the shown title, saved as "StatusText" so it survives recreation and compared with
   * the no_track string to decide whether to replace it.
   */
  private String statusText;

  // Set the player track title
  private void setTrackTitle(String title) {

    // Records the title even if the view is not available, so the saved state stays correct.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  // Expand the playlist
  private void expandPlaylist() {

    // Use the playlist manager to expand the playlist
    Intent intent = new Intent("com.music.newpunjabisongs.Audio462577.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio462577_PlaylistManager.class);
    // The expander describes the playlist to build: its name, automatic expansion, the current
    // modes and the owner class. It is handed to the manager through its shared static slot before
    // the service starts. The intent names the four parallel resource arrays and asks for a save
    // after expanding. The refresh progress started here stops on PLAYLIST_EXPANDED, on an
    // ERROR_EXPANDING status, or in onStop.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio462577/playlist_4";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio462577_PlaylistManager.setSharedPlaylist(expander.build());
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio462577_track_files);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio462577_track_titles);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio462577_track_descriptions);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio462577_track_types);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio462577_playlist.json");
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  // Refresh the playlist
  private void refreshPlaylistView() {

    // The adapter is created once with this activity as its listeners; later calls only swap in
    // the current playlist. The saved scroll position is then restored.
    if (recyclerView == null) {
      return;
    }

    // Create the adapter if not already there
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
        this,
        this,
        playlist,
        R.layout.audio_list_row_audio462577));
    } else {
      // Update the existing adapter
      PlaylistAdapter recycler_view_adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (recycler_view_adapter != null) {
        recycler_view_adapter.setPlaylist(playlist);
      }
    }

    // Restore its previous position
    restoreListPosition();

    // Choose playing a new track at the previous position
    if (playlist != null && audioService != null) {

      // An auto-play request starts playback only when the service is stopped, or paused on a
      // different list, so an existing session of this list is not interrupted. For example,
      // autoPlayTrack 2 with the service paused on the same list plays nothing, but the request is
      // still reset to -1.
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (pendingAutoPlay) {
        boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
      } else {
        // With no request pending there is nothing to clear.
        return;
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * A shared preference file, opened in mode 0 (private), that holds the shuffle and repeat modes;
   * the list position uses the activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.music.newpunjabisongs.AudioActivity", 0);
  }

  // Current repeat mode: saved setting, then playlist, then service
  private Playlist.RepeatMode getRepeatMode() {
    // getSavedRepeatMode returns OFF when the key is missing and null only when getPrefs returns
    // null, so the playlist and service fallbacks apply only in that case.
    Playlist.RepeatMode mode = getSavedRepeatMode();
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

  // Current shuffle mode: saved setting, then playlist, then service
  private Playlist.ShuffleMode getShuffleMode() {
    // Follows the same order as getRepeatMode; SEQUENTIAL is the default both for a missing key
    // and when no source is available.
    Playlist.ShuffleMode mode = getSavedShuffleMode();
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
   * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences settings = getPrefs();
    return settings != null
      ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
      : null;
  }

  /**
   * Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences settings = getPrefs();
    return settings != null
      ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
      : null;
  }

  // Scroll the list view to its previous position
  private void restoreListPosition() {
    // Scrolls to the saved "listIndex" row, or to row 0 when none is saved.
    SharedPreferences settings = getPreferences(0);
    if (settings != null) {
      int position = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  // Save the list position and player state
  private void saveListPosition() {
    // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
    // stored as 0. The playback state and current track index are stored beside it under
    // "playerState" and "currentTrack".
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences settings = getPreferences(0);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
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
   * Clears the seek position and shows "0:00", looking the seek bar up again if it was reset.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  // Return true if the service is playing our playlist
  private boolean isPlayingCurrentPlaylist() {
    // Content comparison through isSameList, not identity. Receivers and controls use this to
    // ignore playback that belongs to another list.
    return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before API 23 the permission is granted at install, so no check is made.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
    // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on a Wi-Fi-only
    // tablet, hides and refuses the ringtone option.
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Does nothing if the blinker is null.
   */
  private void startTitleBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  private static boolean isExternalStorageMounted() {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  // Show refresh progress now, or once the menu item exists
  private void startRefreshAnimation() {
    // Expanding the refresh item's action view shows the progress indicator. Without the item yet,
    // the flag defers the start to onCreateOptionsMenu.
    boolean start_later;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      start_later = false;
    } else {
      start_later = true;
    }
    startProgressWhenReady = start_later;
  }

  /**
   * Also drops any deferred start.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  // Update the player controls to reflect the service state
  private void updatePlayerUi() {
    // The seek bar is looked up again on each call. If the service is playing our list, the bar is
    // enabled, its maximum set to the track duration, and its position and labels filled in. The
    // title is replaced only when the view was reset, no title is known, or it shows no_track, so
    // a title set by a broadcast is kept. Otherwise every control is reset to the idle state.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String position_text;
          if (position != -1) {
            seekBar.setProgress(position);
            position_text = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            position_text = "0:00";
          }
          setCurrentTimeText(position_text);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            // Starts the once-a-second progress loop, which stops itself when playback stops.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only drags by the user seek, and only while the service plays this list;
            // programmatic setProgress calls also fire this listener but are ignored.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(formatTime(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      // recyclerView must be set here; the rows are redrawn so they drop any playing marker.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  // Save the playlist
  private void savePlaylist() {
    // The playlist is handed over through the manager's shared static slot before the SAVE request
    // starts; the outcome arrives as a PLAYLIST_SAVED broadcast.
    Intent intent = new Intent("com.music.newpunjabisongs.Audio462577.PlaylistManager.action.SAVE",
      null,
      this,
      Audio462577_PlaylistManager.class);
    intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio462577_playlist.json");
    Audio462577_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Redraws both indicators from the current modes.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Leaves the time view VISIBLE so a blink never ends hidden; it does nothing until
   * currentTimeView has been looked up.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    // The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
    // the item id carries the row position; onContextItemSelected reads both back. A null row
    // still gets the sound and share entries under a generic header.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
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

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio462577_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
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
  protected boolean isParentReachable() {
    // Uses the shared static checker.
    return navigationHelper.isReachable(Audio462577.this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 is the return from the write-settings screen. If access is now granted and a
    // request is pending, it moves on to the storage permission step; otherwise the pending
    // request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
          setOrRequestPermission(permissionRequestCode, permissionTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onToolbarSwatchReady(int primary_color, int toolbar_text_color) {

    // Get the toolbar swatch colour
    if (primary_color != -1) {
      toolbarSwatchColor = primary_color;
      // Use the swatch colour for the control bar
      LinearLayout dockcontrols = findViewById(R.id.music_controls);
      if (dockcontrols != null) {
        dockcontrols.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyThemeColors(toolbar_text_color);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    boolean showingTrackInfoSaved = false;
    super.onCreate(savedInstanceState);

    // Enable local broadcasts
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set up the user interface
    setToolbarTitle(R.string.Audio462577_activity_title);

    // Display the player controls
    ViewStub audio_player_stub = findViewById(R.id.music_controls);
    if (audio_player_stub != null) {
      audio_player_stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID lets the inflated layout keep its own id instead of taking the stub's.
      audio_player_stub.setInflatedId(-1);
      View child = audio_player_stub.inflate();
      if (child == null) {
        audio_player_stub.setVisibility(View.GONE);
      }
    }

    // Set up the play and pause buttons
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // Set up the previous and next buttons
    ImageButton previous_button = findViewById(R.id.prev);
    if (previous_button != null) {
      previous_button.setOnClickListener(this);
    }
    ImageButton next_button = findViewById(R.id.next);
    if (next_button != null) {
      next_button.setOnClickListener(this);
    }

    // Set up the shuffle button
    ImageButton shuffle_button = findViewById(R.id.indicator_shuffle);
    if (shuffle_button != null) {
      shuffle_button.setOnClickListener(this);
    }

    // Set up the repeat button
    ImageButton repeat_button = findViewById(R.id.indicator_repeat);
    if (repeat_button != null) {
      repeat_button.setOnClickListener(this);
    }

    // Set up the recycler view
    recyclerView = findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    // Let the recycler manage the items
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appTitleResId == -1) {
      appTitleResId = DefaultTitleProvider.getDefaultTitleId(this);
    }

    // Restore the saved state
    boolean showing_track_info = false;
    if (savedInstanceState != null) {
      boolean possible_dialog = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfoSaved = possible_dialog;
      showingTrackInfo = possible_dialog;
      // The key must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a detail fetch was under way at recreation.
      if (pendingTrackInfoItem != null) {
        showing_track_info = true;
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

    // Retrieve any auto-play track request
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // Trigger expanding the playlist
    if (!Audio462577_PlaylistManager.isLoadingOrExpanding(Audio462577.this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio462577_track_types,
        R.array.Audio462577_track_files);
      if (playlistExpandable) {
        // Load the playlist - it will indicate that it needs expanding
        needRefreshAction = true;
        // A maximum age of 0 is passed when track info was showing or being fetched; otherwise the
        // saved file may be up to one day old.
        loadPlaylist(showingTrackInfoSaved || showing_track_info ? 0 : 1000 * 60 * 60 * 24);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio462577.this);
        expander.name = "Audio462577/playlist_4";
        Playlist.PlaylistExpander tracks = expander.addTracks(this,
          R.array.Audio462577_track_files,
          R.array.Audio462577_track_titles,
          R.array.Audio462577_track_descriptions,
          R.array.Audio462577_track_types);
        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshPlaylistView();
      }
    } else {
      // With no saved state these flags were not restored, so they are computed here.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio462577_track_types,
          R.array.Audio462577_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Brings back the progress indicator for an expansion that is already running.
      if (Audio462577_PlaylistManager.isExpanding(Audio462577.this)) {
        startRefreshAnimation();
      }
    }

    // Set up the volume control to control the music volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load content ads
    AdManager.showBanner(Audio462577.this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Get the display rotation so that we can detect changes
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 uses theme colours until onToolbarSwatchReady supplies the swatch.
    applyThemeColors(-1);
  }


  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog ret_dialog;

    // Display the dialog, providing its ID so that we can update the contents in onPrepareDialog
    switch (id) {
      case 2:
        // Track info
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        ret_dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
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
      }
      break;
      case 3:
        // Spinning icon while fetching track info
      {
        ProgressDialog dialog = new ProgressDialog(this);
        ret_dialog = dialog;
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling aborts the fetch and removes the dialog, so the next showDialog(3) builds
            // a new one and triggers a new fetch.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        ret_dialog = super.onCreateDialog(id);
        break;
    }

    return ret_dialog;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Save the list position
    saveListPosition();

    // Set to true again by onRetainCustomNonConfigurationInstance during a configuration change.
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);

    // Update the contents to reflect the current state
    if (id == 2) {
      // Track info
      if (showingTrackInfo) {
        if (trackInfoView != null) {

          // Title
          TextView title = trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
              getString(R.string.track_has_no_title));
          }

          // Artist
          View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
          View artist_line = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artist_heading != null) {
              artist_heading.setVisibility(View.VISIBLE);
            }
            if (artist_line != null) {
              artist_line.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          } else {
            if (artist_heading != null) {
              artist_heading.setVisibility(View.GONE);
            }
            if (artist_line != null) {
              artist_line.setVisibility(View.GONE);
            }
            if (artist != null) {
              artist.setVisibility(View.GONE);
            }
          }

          // Album
          View album_heading = trackInfoView.findViewById(R.id.album_heading);
          View album_line = trackInfoView.findViewById(R.id.album_line);
          TextView album = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (album_heading != null) {
              album_heading.setVisibility(View.VISIBLE);
            }
            if (album_line != null) {
              album_line.setVisibility(View.VISIBLE);
            }
            if (album != null) {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          } else {
            if (album_heading != null) {
              album_heading.setVisibility(View.GONE);
            }
            if (album_line != null) {
              album_line.setVisibility(View.GONE);
            }
            if (album != null) {
              album.setVisibility(View.GONE);
            }
          }

          // Year
          View year_heading = trackInfoView.findViewById(R.id.year_heading);
          View year_line = trackInfoView.findViewById(R.id.year_line);
          TextView year = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (year_heading != null) {
              year_heading.setVisibility(View.VISIBLE);
            }
            if (year_line != null) {
              year_line.setVisibility(View.VISIBLE);
            }
            if (year != null) {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          } else {
            if (year_heading != null) {
              year_heading.setVisibility(View.GONE);
            }
            if (year_line != null) {
              year_line.setVisibility(View.GONE);
            }
            if (year != null) {
              year.setVisibility(View.GONE);
            }
          }

          // Streaming
          View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcast_heading != null) {
              shoutcast_heading.setVisibility(View.VISIBLE);
            }
            if (shoutcast_line != null) {
              shoutcast_line.setVisibility(View.VISIBLE);
            }
            if (shoutcast != null) {
              shoutcast.setText(trackInfoShoutcast);
              shoutcast.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcast_heading != null) {
              shoutcast_heading.setVisibility(View.GONE);
            }
            if (shoutcast_line != null) {
              shoutcast_line.setVisibility(View.GONE);
            }
            if (shoutcast != null) {
              shoutcast.setVisibility(View.GONE);
            }
          }

          // Description
          View description_heading = trackInfoView.findViewById(R.id.description_heading);
          View description_line = trackInfoView.findViewById(R.id.description_line);
          TextView description = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (description_heading != null) {
              description_heading.setVisibility(View.VISIBLE);
            }
            if (description_line != null) {
              description_line.setVisibility(View.VISIBLE);
            }
            if (description != null) {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);
              // Restore the scroll position once the layout is complete
              final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
              if (scrollview != null) {
                // Posted so the scroll is applied after the new text is laid out; scrolling before
                // layout would measure against the old content.
                scrollview.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollview.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (description_heading != null) {
              description_heading.setVisibility(View.GONE);
            }
            if (description_line != null) {
              description_line.setVisibility(View.GONE);
            }
            if (description != null) {
              description.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 picks a fetcher by item kind: remote for live streams, asset for packaged files,
      // stream for everything else. The remote one finishes in showTrackInfo, the others in
      // Audio462577_TrackInfoDialogCallback with the file's tags.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.type.isLive()) {
          // Streaming from the web
          if (isNewHtml(item.uri)) {
            pendingTrackInfoItem = item;
            RemoteInfoTask async_task = new RemoteInfoTask(new Audio462577_TrackInfoItemCallback(this, item));
            trackInfoTask = async_task;
            String uri = item.uri;
            async_task.execute(uri);
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          pendingTrackInfoItem = item;
          if (item.isAsset()) {
            AssetInfoTask async_task = new AssetInfoTask(new Audio462577_TrackInfoDialogCallback(this, item));
            trackInfoTask = async_task;
            try {
              String audioFile = item.uri;
              String path = audioFile;
              // Assets live under the playlist folder when it is set: folder "tracks" with URI
              // "a.mp3" opens "tracks/a.mp3".
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                path = playlist.folder + "/" + audioFile;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);
              async_task.execute(afd);
            } catch (IOException e) {
              // A missing asset leaves no details to read, so the pending state is cleared and the
              // fallback runnable is posted.
              e.printStackTrace();
              // No details are available for this file
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio462577_TrackInfoRunnable(this, item));
              }
            }
          } else {
            StreamInfoTask async_task = new StreamInfoTask(new Audio462577_TrackInfoDialogCallback(this, item));
            trackInfoTask = async_task;
            String streamAddress = item.uri;
            async_task.execute(streamAddress);
          }
        }
      } else {
        // Nothing to fetch details for
        if (handler != null) {
          // A null pending item, for example after the dialog's task was cancelled, posts the
          // error runnable instead.
          handler.post(new Audio462577_TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Check the current shuffle mode
    MenuItem shuffle_menu = menu.findItem(R.id.shuffle_mode);
    if (shuffle_menu != null) {
      SubMenu sub_menu = shuffle_menu.getSubMenu();
      if (sub_menu != null) {
        // Any mode other than SEQUENTIAL checks the "on" item.
        MenuItem current_shuffle_menu = sub_menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (current_shuffle_menu != null) {
          current_shuffle_menu.setChecked(true);
        }
      }
    }
    // Check the current repeat mode
    MenuItem repeat_menu = menu.findItem(R.id.repeat_mode);
    if (repeat_menu != null) {
      SubMenu sub_menu = repeat_menu.getSubMenu();
      if (sub_menu != null) {
        // Defaults to the off item, and only ALL_TRACKS and ONE_TRACK switch it.
        int repeat_menu_id = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ALL_TRACKS:
            repeat_menu_id = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            repeat_menu_id = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem current_repeat_menu = sub_menu.findItem(repeat_menu_id);
        if (current_repeat_menu != null) {
          current_repeat_menu.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // An empty grantResults, as when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared whatever the result, so a later grant does not act on an old
    // row.
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react. An EXPANDED status rebuilds by expansion, and a SAVED
    // status reloads the file with a one-day maximum age (86,400,000 ms).
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio462577_PlaylistManager.readStatus(this);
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Lets onPause tell a configuration change from a real pause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // Keep the share menu item and always show it as an action
    if (shareActionEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Remove the menu item
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and its reference lets the refresh
    // animation methods reach it; an animation requested earlier starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onBackPressed() {

    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {

    super.onDelayedAdLoad();

    AdManager.showBanner(Audio462577.this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // onSaveInstanceState has already run, so the pending item it saved is not affected by
    // clearing it here.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem aItem) {

    // ret_value reports whether the item was handled here; the shuffle cases leave it false, so
    // super is also called for them.
    boolean ret_value = false;

    // Handle the user clicking on buttons or menu items
    switch (aItem.getItemId()) {
      case R.id.stop:
        // Stop playback and shutdown
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
            null,
            this,
            audioService.getClass());
          startService(intent);
        }
        ret_value = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          ret_value = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          ret_value = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          ret_value = true;
        }
        break;
      case R.id.share:
        String message = "";
        // Share text comes from the service's now-playing text (unless it is no_track), followed
        // by the current item's web URI. Without a service track, the playlist's current item is
        // described. If both give nothing, the app title is used.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.hasWebUri()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += item.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = describeItem(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to,
            DefaultTitleProvider.getTitle(Audio462577.this, appTitleResId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        ret_value = true;
        break;
      case R.id.refresh:
        // Expand the playlist
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        ret_value = true;
        break;
      case R.id.goto_current_track:
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(Audio462577.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        ret_value = true;
        break;
      default:
        break;
    }

    return ret_value || super.onOptionsItemSelected(aItem);
  }

  @Override
  public void onSaveInstanceState(Bundle afterDestroy) {

    // Stores everything onCreate reads back: the pending fetch item, the track-info texts, the
    // refresh flags and the status title.
    super.onSaveInstanceState(afterDestroy);

    // Save the track being retrieved so we can reconnect when we rotate
    if (pendingTrackInfoItem != null) {
      afterDestroy.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    afterDestroy.putString("LastBad7Html", lastBadHtml);

    // Save the track info scrollview position
    afterDestroy.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the view only while the dialog is showing; otherwise the key
    // is left out and onCreate falls back to 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollview = trackInfoView.findViewById(R.id.scrollview);
        if (scrollview != null) {
          trackInfoScrollY = scrollview.getScrollY();
          afterDestroy.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    // Save track info
    afterDestroy.putString("TrackInfoTitle", trackInfoTitle);
    afterDestroy.putString("TrackInfoAlbum", trackInfoAlbum);
    afterDestroy.putString("TrackInfoArtist", trackInfoArtist);
    afterDestroy.putString("TrackInfoYear", trackInfoYear);
    afterDestroy.putString("TrackInfoShoutcast", trackInfoShoutcast);
    afterDestroy.putString("TrackInfoDescription", trackInfoDescription);

    // Save refresh action settings
    afterDestroy.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    afterDestroy.putBoolean("NeedRefreshAction", needRefreshAction);
    afterDestroy.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Save the status text
    afterDestroy.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {

    // Binding happens here and unbinding in onStop, so the service reference is tied to
    // visibility. The three local receivers are registered only if not already present. The final
    // updatePlayerUi shows the idle controls until the connection arrives.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.music.newpunjabisongs.audio.action.START",
        null,
        Audio462577.this,
        AudioService.class);
      intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    // Listen out for service events
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.broadcast.STATE_CHANGED");
      filter.addAction("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.music.newpunjabisongs.broadcast.POSITION_CHANGED");
      filter.addAction("com.music.newpunjabisongs.broadcast.TRACK_CHANGED");
      filter.addAction("com.music.newpunjabisongs.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Audio462577.AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Listen out for set ringtone events
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.music.newpunjabisongs.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Audio462577.SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Listen out for new playlists
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Audio462577.PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Update the UI
    updatePlayerUi();
  }

  // Cache service
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  @Override
  public void onStop() {

    // An expandable playlist is saved unless the manager is already saving or expanding. The cache
    // sync is cancelled, the service unbound, the receivers removed and the cached views reset.
    super.onStop();

    // Save the expandable playlist unless a save is already under way
    if (playlistExpandable && !Audio462577_PlaylistManager.isSavingOrExpanding(Audio462577.this)) {
      savePlaylist();
    }

    // If the activity stopped during a cache sync - cancel
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Stop the receivers
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Allow the update UI function to find these views again when restarted
    trackTitleView = null;
    seekBar = null;

    // Stop any refresh progress icon from staying on
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onClick(View v) {

    if (v != null) {
      switch (v.getId()) {
        case R.id.play:
          if (audioService != null) {
            // Restart the track
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
            intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            // Pause playback
            Intent intent = new Intent(audioService.getPauseAction(),
              null,
              this,
              audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            // Stop playback and shutdown
            Intent intent = new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.prev:
          // When the service plays this list, the service moves to the previous or next track.
          // Otherwise only the playlist's current index moves and the rows are redrawn, so the
          // next play starts there.
          if (isPlayingCurrentPlaylist()) {
            // Move to the previous track
            Intent intent = new Intent(audioService.getPrevAction(),
              null,
              this,
              audioService.getClass());
            startService(intent);
          } else {
            // Manually select the previous track
            if (playlist != null) {
              playlist.previous();
              // Update the list
              RecyclerView.Adapter recycler_view_adapter = recyclerView.getAdapter();
              if (recycler_view_adapter != null) {
                recycler_view_adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(Audio462577.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.next:
          if (isPlayingCurrentPlaylist()) {
            // Move to the next track
            Intent intent = new Intent(audioService.getNextAction(),
              null,
              this,
              audioService.getClass());
            startService(intent);
          } else {
            // Manually select the next track
            if (playlist != null) {
              playlist.next(Playlist.AdvanceReason.MANUAL);
              // Update the list
              RecyclerView.Adapter recycler_view_adapter = recyclerView.getAdapter();
              if (recycler_view_adapter != null) {
                recycler_view_adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(Audio462577.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.indicator_shuffle:
          // Any mode other than SEQUENTIAL turns shuffle off; SEQUENTIAL turns it on.
          if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
          }
          break;
        case R.id.indicator_repeat:
          Playlist.RepeatMode mode = getRepeatMode();
          switch (mode) {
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
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // Act on the context menu item
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Showing dialog 3 makes onPrepareDialog start the fetch for pendingTrackInfoItem.
      case 6:
        // Track Info
        if (playlist != null) {
          AudioItem info_item = playlist.getItem(position);
          if (info_item != null) {
            pendingTrackInfoItem = info_item;
            showDialog(3);
          }
        }
        break;
      case 1:
        // Set as the ringtone
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setOrRequestPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        // Set as the notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setOrRequestPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        // Set as the alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setOrRequestPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          // Trigger a share intent to share some text about the track
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem item_to_share = playlist.getItem(position);
            if (item_to_share != null) {
              String message = describeItem(item_to_share);
              if (message.length() == 0) {
                message = getString(R.string.listening_to,
                  DefaultTitleProvider.getTitle(Audio462577.this, appTitleResId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              // Unable to get the selected item
              Toast.makeText(Audio462577.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Audio462577.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      case 11:
      {
        // Download and play
        if (playlist != null) {
          // Builds a play intent for the row that carries the playlist id, the manager prefix, an
          // optional title and a PendingIntent that reloads the playlist file, and wraps it so it
          // runs when the download finishes. Each PendingIntent gets its own code from
          // RequestCodes.next(), because with flags 0 a matching earlier PendingIntent would be
          // returned with its old extras.
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            // Download request operation code
            int downloadRequestCode = RequestCodes.next();
            // Play intent
            Playlist current_playlist = playlist;
            String display_name = audioItem.title;
            Intent play_intent = new Intent("com.music.newpunjabisongs.audio.action.PLAY",
              null,
              this,
              AudioService.class);
            play_intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", position);
            play_intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
            if (current_playlist != null) {
              play_intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_ID", current_playlist.id);
            }
            play_intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_MANAGER_PREFIX",
              Audio462577_PlaylistManager.getActionPrefix());
            if (display_name != null && !display_name.isEmpty()) {
              play_intent.putExtra("com.music.newpunjabisongs.extra.TITLE", display_name);
            }
            // Playlist load intent
            Intent load_intent = Audio462577_PlaylistManager
              .createLoadIntent(this, "Audio462577_playlist.json");
            play_intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
            // Play once downloaded
            PendingIntent play_pending = PendingIntent
              .getService(this, downloadRequestCode, play_intent, 0);
            if (play_pending != null) {
              // Start the download
              if (cacheService != null) {
                // Use the service directly
                cacheService.download(audioItem.uri, false, true, play_pending);
              } else {
                // Start the cache service
                Intent cache_intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
                cache_intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
                cache_intent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", true);
                cache_intent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT", play_pending);
                startService(cache_intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                .show();
            }
          }
        }
      }
      break;
      case 12:
      {
        // Download only
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            // The download-only path follows the same split: an intent when the cache service is
            // unbound, a direct call when bound.
            if (cacheService == null) {
              // Service is inactive
              Intent intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD",
                null,
                getApplicationContext(),
                AudioCacheService.class);
              intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              // Call the service directly
              cacheService.downloadFile(audioItem.uri);
            }
          }
        }
      }
      break;
      case 13:
      {
        // Cancelling needs the bound service; without it nothing happens.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
      }
      break;
      case 14:
      case 15:
        // Play the track
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause the track if it is the current one
        if (audioService != null && playlist != null
          && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getPauseAction(),
            null,
            this,
            audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        // Stop the track if it is the current one
        if (audioService != null && playlist != null
          && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          Intent intent = new Intent(audioService.getStopAction(),
            null,
            this,
            audioService.getClass());
          startService(intent);
        }
        break;
      case 18:
      {
        boolean restartList = false;
        if (audioService != null && playlist != null) {
          // Restarting the current track seeks to 0. In both branches the cached size for the row
          // is reset to 0, and the list redraws only when something changed.
          if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(position), 0);
            }
            restartList = true;
          } else if (cacheService != null) {
            cacheService.setItemSize(playlist.getUri(position), 0);
            restartList = true;
          }
          if (restartList) {
            RecyclerView.Adapter recycler_view_adapter = recyclerView.getAdapter();
            if (recycler_view_adapter != null) {
              recycler_view_adapter.notifyDataSetChanged();
            }
          }
        }
      }
      break;
      case 19:
      {
        // Delete the downloaded file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Deletion goes through an intent when the cache service is unbound, and through a
            // direct call otherwise.
            if (cacheService == null) {
              // Call the service indirectly
              Intent intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DELETE",
                null,
                getApplicationContext(),
                AudioCacheService.class);
              intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
              startService(intent);
            } else {
              // Call the service directly
              cacheService.deleteDownload(audioItem.uri);
            }
          }
        }
      }
      break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  // Set ringtone
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // The ringtone was set
      } else if ("com.music.newpunjabisongs.SetRingtoneService.ERROR".equals(action)) {
        // The ringtone could not be set
      }
    }
  }

  // Receive notification when a new playlist is available
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Handles the playlist manager's results. Load and expand replace the UI playlist with the
     * manager's shared one, reapply the saved modes, sync it to the service and refresh the list.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Playlist is loaded - use it
        boolean played = !(audioService == null ||
          (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)));
        Playlist.RepeatMode saved_repeat_mode = getRepeatMode();
        Playlist.ShuffleMode saved_shuffle_mode = getShuffleMode();
        Playlist loaded_playlist = Audio462577_PlaylistManager.getSharedPlaylist();
        if (loaded_playlist != null) {
          playlist = loaded_playlist;
          // The loaded file may hold other modes, so the user's saved modes are put back on it.
          playlist.repeatMode = saved_repeat_mode;
          playlist.shuffleMode = saved_shuffle_mode;
          syncServicePlaylist(playlist);

          // Update the UI
          refreshPlaylistView();
          updateModeIndicators();
          // Saved again so the stored file carries the modes just applied.
          savePlaylist();

          if (played) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          updatePlayerUi();
          if (audioService != null && isPlayingCurrentPlaylist()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
        return;
      }
      if ("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no usable saved playlist was loaded, the list is built by expansion instead.
        expandPlaylist();
        return;
      }
      if ("com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Playlist is expanded - use it
        boolean played = !(audioService == null ||
          (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)));
        Playlist.RepeatMode saved_repeat_mode = getRepeatMode();
        Playlist.ShuffleMode saved_shuffle_mode = getShuffleMode();
        Playlist expanded_playlist = Audio462577_PlaylistManager.getSharedPlaylist();
        if (expanded_playlist != null) {
          playlist = expanded_playlist;
          playlist.repeatMode = saved_repeat_mode;
          playlist.shuffleMode = saved_shuffle_mode;
          syncServicePlaylist(playlist);

          // Update the UI
          refreshPlaylistView();
          updateModeIndicators();

          // No save here, because the expansion request already asked the manager to save
          // afterwards.
          if (played) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // Only ERROR broadcasts reach the status check, and only ERROR_EXPANDING stops the progress
      // indicator. PlaylistStatus.valueOf throws on an unknown status name.
      if (!"com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.music.newpunjabisongs.Audio462577.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Stop the refresh animation if expanding failed
        String status = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus packet_status = PlaylistStatus.valueOf(status);
          switch (packet_status) {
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

  // To receive broadcasts from the audio service for the purposes of updating the UI
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Every broadcast is ignored unless the service is playing this screen's list, so playback of
     * another list does not change this UI.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.music.newpunjabisongs.broadcast.STATE_CHANGED".equals(action)) {
        // Update the UI because playback status has changed
        String status = intent.getStringExtra("com.music.newpunjabisongs.extra.STATE");
        intent.getIntExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
        // Preparing and Playing show pause, Stopped and Paused show play, and only Paused starts
        // the blink. Stopped blanks the title unless it already reads no_track.
        switch (AudioService.PlaybackState.valueOf(status)) {
          case Preparing:
            if (audioService != null) {
              // Update the track title
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Show the pause button
            updatePlayPauseButtons(true);
            stopTitleBlink();
            // Reset to the start
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            // Show the play button
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // Clear the title while stopped
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            // Show the pause button
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            // Show the play button
            updatePlayPauseButtons(false);
            // Flash the time indicator
            startTitleBlink();
            break;
          default:
            break;
        }
        // Update the track list in case the active track changed
        RecyclerView.Adapter recycler_view_adapter = recyclerView.getAdapter();
        // Redrawn for every state change so the row marker follows the active track.
        if (recycler_view_adapter != null) {
          recycler_view_adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.music.newpunjabisongs.broadcast.POSITION_CHANGED".equals(action)) {
        // Update the seek bar
        if (seekBar != null) {
          int position = intent.getIntExtra("com.music.newpunjabisongs.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
        }
        return;
      }
      if ("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Update the track title
        String item_title = intent.getStringExtra("com.music.newpunjabisongs.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. While stopped, a real title is replaced by a blank so a
        // finished track's name does not linger.
        if (item_title == null || item_title.length() == 0) {
          item_title = getString(R.string.no_track);
        } else if (audioService != null &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
          && statusText != null &&
          !statusText.equals(getString(R.string.no_track))
        ) {
          item_title = "";
        }
        setTrackTitle(item_title);
        return;
      }
      // Only ERROR broadcasts reach this branch, and a non-null message takes the place of the
      // title.
      if (!"com.music.newpunjabisongs.broadcast.TRACK_CHANGED".equals(action)
        && "com.music.newpunjabisongs.broadcast.ERROR".equals(action)) {
        // Display the error
        String error_message = intent.getStringExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE");
        if (error_message != null) {
          setTrackTitle(error_message);
        }
      }
    }
  }

  // Bring the cache states of the playlist items in line with the player and storage
  final class CacheSyncTask extends AsyncTask {
    /**
     * Reads the activity's playlist and services on the background thread and reconciles each
     * row's cache record with the files on storage and the player's state. onPostExecute redraws
     * the list when anything changed.
     */
    Audio462577 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist current_playlist = activity.playlist;
      boolean changed = false;
      if (current_playlist != null && activity.cacheService != null) {
        boolean storage_available = CacheSettings.isCacheEnabled();
        boolean can_download = CacheSettings.isAutoDownload();
        if (activity.audioService != null) {
          boolean is_service_playlist = activity.playlist.isSameList(activity.audioService.getPlaylist());
          AudioItem playing_item = is_service_playlist
            ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is checked on each pass so a cancel from onStop ends the loop early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audio_item = activity.playlist.getItem(i);
            if (audio_item != null) {
              String uri = audio_item.uri;
              boolean is_playing_item = audio_item.matches(playing_item);
              if (activity.cacheService.isInCache(uri)) {
                CacheItem cache_item = activity.cacheService.getItem(uri);
                if (cache_item.downloaded) {
                  // A record marked downloaded whose file is missing, or whose cache is disabled,
                  // loses the flag. A DOWNLOADED state without the flag gains it when the file
                  // exists and drops to NONE when it does not.
                  if (!(storage_available && activity.isCachedFilePresent(cache_item.fileName))) {
                    activity.cacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storage_available && activity.isCachedFilePresent(cache_item.fileName)) {
                    activity.cacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cache_status = cache_item.state;
                // With auto-download on, queued downloadable non-live rows start downloading. A
                // PLAYING or STREAMING mark on any row that is not the service's current item is
                // reset to STOPPED.
                if (can_download && cache_status == CacheItem.CacheState.QUEUED) {
                  if (audio_item.isDownloadable() && !audio_item.type.isLive()) {
                    activity.cacheService.downloadFile(audio_item.uri);
                  }
                } else if ((cache_status == CacheItem.CacheState.PLAYING || cache_status == CacheItem.CacheState.STREAMING)
                  && (!is_service_playlist || !is_playing_item)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current row gets STREAMING, PLAYING or PAUSED; in any other player
              // state, such as stopped, its status is left alone.
              if (is_service_playlist && is_playing_item) {
                AudioCacheService service;
                CacheItem.CacheState new_status;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.cacheService;
                    new_status = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.cacheService;
                    new_status = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  new_status = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, new_status);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service, only the file-presence rules are applied.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audio_item = activity.playlist.getItem(i);
            if (audio_item != null) {
              String uri = audio_item.uri;
              if (activity.cacheService.isInCache(uri)) {
                CacheItem cache_item = activity.cacheService.getItem(uri);
                if (cache_item.downloaded) {
                  if (storage_available && activity.isCachedFilePresent(cache_item.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemDownloaded(uri, false);
                } else {
                  if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storage_available && activity.isCachedFilePresent(cache_item.fileName)) {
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
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the Boolean returned by doInBackground; nothing is redrawn after a cancel.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
