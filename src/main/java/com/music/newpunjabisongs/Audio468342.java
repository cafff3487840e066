/*
 * Runs a music screen that lists one playlist's tracks, plays them through a bound AudioService,
 * and keeps the seek bar, title, play and pause buttons and the shuffle and repeat indicators in
 * step with that service. onCreate either builds the playlist at once from string-array resources
 * or asks Audio468342_PlaylistManager to load or expand it. The manager replies with local
 * broadcasts that swap in the new Playlist and push it to the service. onStart binds the service
 * and registers receivers, and onStop unbinds and unregisters them. Repeat and shuffle choices
 * live in private shared preferences and override the playlist's own modes.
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
 * Serves as click listener for its own transport buttons and as row-click and context-menu
 * listener for PlaylistAdapter, so a row's track index goes straight into playTrack or
 * onCreateContextMenu.
 */
public class Audio468342 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from DefaultTitleProvider, and the share
     * actions use it to build a fallback title when no track text is available.
     */
    int themeIndex = -1;
    /**
     * Together with permissionTrackIndex this holds a pending set-as-sound request while the
     * permission dialogs and the settings screen run asynchronously. Type 1 is ringtone, 2 is
     * notification and 3 is alarm. Both fields go back to -1 once the request ends, is refused or
     * is cancelled.
     */
    private int permissionRequestType = -1;

    private int permissionTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Last text placed in the title view, even when the view was not found. It is saved across
     * recreation, and receivers compare it with R.string.no_track to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Created once by showToast and then reused, so quick shuffle or repeat toggles replace the
     * visible message instead of queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors before the controls are tinted; the initial
     * values only matter if the theme lookup there finds nothing.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceConnected is set by the connection callback, while serviceBinding marks a bind
     * already requested. Together they keep onStart from binding twice before the first bind
     * completes.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Item whose track info is being fetched for progress dialog 3. It is saved as a Parcelable,
     * so a recreated activity can restart the fetch or close the dialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared against a live stream's uri to decide whether to fetch its remote info again. It is
     * saved and restored with the instance state. volatile makes a write from one thread visible
     * to reads on another.
     */
    volatile String lastHtml;
    /**
     * The trackInfo* fields are the content of dialog 2. showTrackInfoDialog and the info
     * callbacks fill them, onPrepareDialog copies them into views, and they are saved so a rotated
     * dialog shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean cacheBound;
    /**
     * Each show*Menu flag gates one context-menu entry and its handler. showRefreshMenuFlag
     * decides whether the share action stays in the options menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showRefreshMenuFlag = true;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Flipped on every blink tick so the elapsed-time text alternates between visible and
     * invisible.
     */
    private boolean timerTextVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it. They are
     * used to swap dialogs outside onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * True while dialog 2 is up. OK or cancel clears it. When set, onCreate loads the saved
     * playlist with no expiry, so the dialog's data stays consistent.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * True when the track resources can be expanded by the playlist manager. Only expandable
     * playlists are saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready, in
     * onServiceConnected or refreshPlaylistView, and the flag is then cleared.
     */
    private boolean playlistLoadPending;
    private AudioCacheApi pendingLoad;
    /**
     * Set when the activity hands over a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;
    private int lastRotation = -1;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. showRefreshMenu and hideRefreshMenu
     * only touch the action view when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean progressPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Whether the refresh item belongs in the options menu. It follows playlistExpandable and is
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed by whichever of onServiceConnected or refreshPlaylistView runs with the playlist
     * and service both present.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects this screen to AudioService and reconciles the two playlists. If the service has
     * none, it gets ours. If it holds the same list, ours is replaced by the service's instance so
     * index and playback state come from the service. Any pending autoplay then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may yield null, which is why every use of audioService below is
            // guarded.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceConnected = true;
            // Controls are refreshed first so the seek bar and title reflect the service before
            // any playlist change or autoplay.
            updateControls();
            // A paused service playing this list resumes the flashing elapsed time that signals
            // the pause.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no tracks simply adopts our playlist from the start, with
                    // autoresume off.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        // Adopting the service's instance keeps a single shared Playlist, so the
                        // adapter's highlighted row and the service's current index cannot drift
                        // apart.
                        if (playlist.isSameList(servicePlaylist) == true) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // We either autoplay a specific track, autoplay the playlist, or no autoplay.
                    if (autoPlayTrack >= 0) {
                        // A specific requested track wins over the play-from-start request, and
                        // both requests are cleared so a later reconnect does not replay.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playlistLoadPending = false;
                    }
                    else if (playlistLoadPending) {
                        playTrack(0);
                        playlistLoadPending = false;
                    }

                }
            }
            // Indicators are refreshed from the resolved modes even when no playlist exists yet,
            // because saved preferences take priority over the playlist.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset, which lets a later onStart bind again. audioService keeps
            // its last value until onDestroy clears it.
            serviceConnected = false;
        }
    };
    /**
     * Once bound, stores the cache service and points it at the shared cache data file, then
     * preloads this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio468342_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost connection drops any pending cache load along with the bound flag.
            pendingLoad = null;
        }
    };
    /**
     * Each tick toggles the elapsed-time view, so the time flashes while paused. startStatusBlink
     * stops the timer and forces the view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timerTextVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timerTextVisible = !timerTextVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the position while it is playing. It only reposts itself
     * when isPlaying is still true, so polling ends on its own after pause or stop. A position of
     * -1 means unknown and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item. Title "Song" with album "A", artist "B" and an empty year
     * gives "Song (A, B)". If the item has a web uri, a space and the uri are appended. With no
     * title, the uri alone is used. The result is always passed through R.string.listening_to,
     * even when the text is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String albumName = item.album;
                String artistName = item.artist;
                String recordYear = item.year;
                boolean includeAlbum = false;
                if ((albumName != null) && (albumName.length() > 0)) {
                    includeAlbum = true;
                }
                boolean includeArtist = false;
                if ((artistName != null) && (artistName.length() > 0)) {
                    includeArtist = true;
                }
                boolean includeYear = false;
                if ((recordYear != null) && (recordYear.length() > 0)) {
                    includeYear = true;
                }
                // if we don't have anything to add to the string, don't.
                if ((includeAlbum == true) || (includeArtist == true) || (includeYear == true)) {
                    // The parenthesised part lists only the non-empty fields, comma-separated,
                    // with album before artist before year. Artist "B" with year "1999" gives "
                    // (B, 1999)".
                    title = title + " (";
                    if (includeAlbum == true) {
                        title = title + albumName;
                        if (includeArtist == true) {
                            title = title + ", " + artistName;
                        }
                        if (includeYear == true) {
                            title = title + ", " + recordYear;
                        }
                    }
                    else if (includeArtist == true) {
                        title = title + artistName;
                        if (includeYear == true) {
                            title = title + ", " + recordYear;
                        }
                    }
                    else if (includeYear == true) {
                        title = title + recordYear;
                    }
                    title = title + ")";
                }
                if (item.hasWebUri() == true) {
                    // if there's already something there, add a space.
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                // Without a title, the uri stands in for the whole label, and no album, artist or
                // year is added.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service is playing
     * this screen's playlist. Events for any other list return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean match = isPlayingCurrentPlaylist();
            if (match == false) {
                return;
            }
            if ("com.music.newpunjabisongs.broadcast.STATE_CHANGED".equals(action) == true) {
                // PlaybackState.valueOf throws when the extra is missing or names no constant, so
                // the service must always send a valid state name.
                String stateName = intent.getStringExtra("com.music.newpunjabisongs.extra.STATE");
                intent.getIntExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and a steady 0:00 time, and takes the title
                    // from the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked, except when it already reads
                    // R.string.no_track, which is left in place.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        startStatusBlink();
                        break;
                    // Paused swaps back to the play button and starts the flashing elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, since the adapter shows per-track playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.music.newpunjabisongs.broadcast.POSITION_CHANGED".equals(action) == true) {
                if (seekBar != null) {
                    // The seek bar and elapsed time jump to the broadcast position; a missing
                    // extra reads as 0.
                    int newPosition = intent.getIntExtra("com.music.newpunjabisongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                String text = intent.getStringExtra("com.music.newpunjabisongs.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    // Empty now-playing text becomes "No track". Real text is blanked while the
                    // service is stopped, unless the title already shows "No track".
                    text = getString(R.string.no_track);
                } else {
                    // if stopped, don't show title.
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            // if it's already showing "No track", don't change it.
                            if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                                text = "";
                            }
                        }
                    }
                }
                setTitleText(text);
            } else if (("com.music.newpunjabisongs.broadcast.TRACK_CHANGED".equals(action) == false)
                    && ("com.music.newpunjabisongs.broadcast.ERROR".equals(action) == true)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED is excluded by the
                // first test. A non-null message replaces the title.
                String error = intent.getStringExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's load, expand and error broadcasts, swapping in the
     * manager's current playlist and passing it to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.newpunjabisongs.Audio468342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
                // Modes are resolved before the playlist field changes, because resolveRepeatMode
                // and resolveShuffleMode fall back to that field.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // Compared against the old playlist before replacement. A service with no playlist
                // counts as playing it, and a null service leaves it false, so the later
                // audioService call never runs on null.
                boolean wasPlayingList = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        wasPlayingList = serviceList.isSameList(playlist);
                    }
                    else {
                        wasPlayingList = true;
                    }
                }
                Playlist newPlaylist = Audio468342_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list is first reconciled with the service, which carries over the
                    // current index and playback state. It is then shown, and re-saved so the
                    // saved copy holds the resolved modes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    savePlaylist();
                    if (wasPlayingList == true) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if ((audioService != null) && (isPlayingCurrentPlaylist() == true)) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.music.newpunjabisongs.Audio468342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
                // A missing or expired saved playlist falls back to expanding the track resources
                // afresh.
                expandPlaylist();
            }
            // Expanding a new playlist.
            else if ("com.music.newpunjabisongs.Audio468342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
                // Same sequence as the load branch, but here the result is not saved again. The
                // expand request already asked the manager to save after expanding.
                boolean wasPlayingList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        wasPlayingList = servicePlaylist.isSameList(playlist);
                    }
                    else {
                        wasPlayingList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio468342_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (wasPlayingList == true) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Refresh progress stops whether or not the manager produced a playlist.
                hideRefreshMenu();
            }
            else if (("com.music.newpunjabisongs.Audio468342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == false)
                    && ("com.music.newpunjabisongs.Audio468342.PlaylistManager.broadcast.ERROR".equals(action) == true)) {
                // PlaylistStatus.valueOf throws on an unknown name, so the status extra must match
                // a constant. Only an expansion error changes the UI, by ending the refresh
                // progress.
                String statusStr = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
                "com.music.newpunjabisongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. If the grant happened, the saved ringtone request moves on to the storage-permission
     * step. Otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is only used to obtain the WRITE_SETTINGS permission.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
                        requestStoragePermission(permissionRequestType, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons. play, pause and stop always go to the service. prev and next
     * act on the service only when it is playing this list; otherwise they just move this
     * playlist's selection.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first. It then
                    // starts the service at the playlist's current index, or at 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio468342.buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist() == true) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // When the service is busy with another list, prev only moves the local
                    // selection and redraws the rows, without starting playback.
                    if (playlist != null) {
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
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist() == true) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, with a toast confirming the new state.
                Playlist.ShuffleMode mode = resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                // Each press advances OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF, with
                // a toast naming the new mode.
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu entries carry the track index as their item id and the action as their
        // group id. Group ids 1, 2, 3, 4 and 6 are added in onCreateContextMenu. The cache and
        // player groups, 11 through 19, must use the same numbers wherever those entries are
        // created.
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track and is passed to the superclass untouched.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // On API 23 and up, setting a sound needs the WRITE_SETTINGS grant before
                    // storage permission. Without it, the system settings screen is requested
                    // first, and the request resumes in onActivityResult. Groups 2 and 3 follow
                    // the same path.
                    if (showRingtoneMenu == true) {
                        if (canWriteSettings() == true) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu == true) {
                        if (canWriteSettings() == true) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu == true) {
                        if (canWriteSettings() == true) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (showShareMenu == true) {
                        Intent intent = null;
                        // The share text comes from the chosen row via buildTrackLabel. The
                        // default title is used when that label is empty.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Dialog 3 is a progress dialog. Its onPrepareDialog starts the fetch for
                    // pendingTrackInfoItem, so the item must be stored before showDialog.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // cache and play now
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items can be cached. Live streams and other
                        // items are ignored without a message.
                        if ((audioItem != null) && (audioItem.isDownloadable() == true) && (audioItem.type.isLive() == false)) {
                            // Set up an intent that will start playing this item once it is downloaded.
                            int requestCode = RequestCodes.next();
                            // The PLAY PendingIntent fires once the download completes. It carries
                            // the track index, playlist id, manager prefix and title, plus a
                            // second PendingIntent that can reload the saved playlist. Each gets
                            // its own RequestCodes.next() value, so the two PendingIntents are not
                            // merged.
                            String title = audioItem.title;
                            Intent intent = new Intent("com.music.newpunjabisongs.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_MANAGER_PREFIX", Audio468342_PlaylistManager.getActionPrefix());
                            if ((title != null) && (title.isEmpty() == false)) {
                                intent.putExtra("com.music.newpunjabisongs.extra.TITLE", title);
                            }
                            // Lets the service load the playlist if it has none.
                            Intent loadIntent = Audio468342_PlaylistManager.createLoadIntent(this, "Audio468342_playlist.json");
                            intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                // A bound cache service takes the download directly. Otherwise
                                // AudioCacheService is started with the same uri, the autoplay
                                // flag and the play PendingIntent as extras.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", true);
                                    intent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                Audio468342.buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // cache
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable() == true) && (audioItem.type.isLive() == false)) {
                            // A plain cache download has no autoplay; the unbound path passes
                            // AUTOPLAY false explicitly.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // cache cancel
                case 13:
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; without one the request does
                        // nothing.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // cache delete
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deleting works either way: through an intent when the cache service
                            // is unbound, or by a direct call when it is bound.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // player play
                case 14:
                // Groups 14 and 15 both play the chosen row like a plain tap.
                case 15:
                    playTrack(trackIndex);
                    Audio468342.buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 18:
                    // For the track currently loaded in the service, this rewinds to 0 without
                    // autoresume and zeroes the cached size. For any other track, it only zeroes
                    // the size, which needs the cache service. Rows are redrawn only when
                    // something changed.
                    boolean refreshView = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentList = ((playlist.isSameList(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(trackIndex) == true));
                        if (isCurrentList == true) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            refreshView = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            refreshView = true;
                        }
                        if (refreshView == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // player pause
                case 16:
                    if (audioService != null) {
                        // Pause, and stop below, act only when the service is on this list and the
                        // row is its current index. Otherwise the item is ignored.
                        boolean isCurrentList = ((playlist != null) && (playlist.isSameList(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(trackIndex) == true));
                        if (isCurrentList == true) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // player stop
                case 17:
                    if (audioService != null) {
                        boolean isCurrentList = ((playlist != null) && (playlist.isSameList(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(trackIndex) == true));
                        if (isCurrentList == true) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group reports true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires controls, then chooses how the playlist arrives. An expandable list is loaded from the
     * manager's saved file and shows up later through PlaylistManagerReceiver. A fixed list is
     * built synchronously from resources. If the manager is already busy, only the menu state is
     * set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio468342_activity_title);
        // With View.NO_ID as the inflated id, the inflated controls keep the id from their own
        // layout, which later findViewById calls depend on.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = DefaultTitleProvider.getDefaultTitleId(this);
        }

        // This local differs from the field: it also becomes true when a track-info fetch was in
        // flight. Either value suppresses the playlist's expiry below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title text is shown immediately, before the service reconnects and
            // updateControls may replace it.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistLoadPending = false;
        // If we are already loading or expanding, just make sure the refresh menu is right.
        if (Audio468342_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Expandability is judged from the track-type and track-file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio468342_track_types, R.array.Audio468342_track_files);
            if (playlistExpandable == true) {
                refreshNeeded = true;
                long expiration = 86400000; // 24 hours.
                // If the track info dialog is showing or being fetched, don't expire.
                if (this.showingTrackInfo || showingTrackInfo) {
                    expiration = 0;
                }
                // The saved playlist is requested with a maximum age. The answer arrives as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
                loadPlaylist(expiration);
            }
            else {
                // A non-expandable list is built right here from the four resource arrays. It has
                // the same name, modes and owner class as expandPlaylist uses, and is shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio468342/playlist_9";
                expander = expander.addTracks(
                        this,
                        R.array.Audio468342_track_files,
                        R.array.Audio468342_track_titles,
                        R.array.Audio468342_track_descriptions,
                        R.array.Audio468342_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh launch expandability is recomputed. After recreation the saved values are
            // kept, because the manager is still mid-operation.
            if (savedInstanceState == null) {
                // Check to see if the playlist can be automatically expanded.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio468342_track_types, R.array.Audio468342_track_files);
                // If there is already an action running, keep the refresh menu item showing.
                refreshNeeded = playlistExpandable;
            }
            // Make sure progress is shown if the playlist is expanding.
            if (Audio468342_PlaylistManager.isExpanding(this) == true) {
                showRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The current display rotation is remembered at creation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's default toolbar text colour; onToolbarSwatchReady later repaints
        // with the real swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate fetch progress. The activity
     * creates each once and caches it until removeDialog, while onPrepareDialog runs before every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing dialog 2 by OK or by back clears the flag, so it is not
                                // re-shown after recreation.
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and removes the dialog, so the
                        // next showDialog(3) builds a fresh one. This only happens while a loader
                        // exists.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the flag set, share is shown as an always-visible toolbar icon; otherwise it is
        // removed from the menu.
        if (showRefreshMenuFlag == true) {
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
        // if we aren't showing the refresh menu item because it's not called for, remove it from the menu.
        if (refreshNeeded == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is applied now that the refresh item
            // is available.
            if (progressPending == true) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * Cancels any info fetch still running and drops the service reference. Unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Repeat items need a playlist to count as handled, and any item left
     * unhandled also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                // Scrolling to the current track requires a playlist with a valid index; otherwise
                // a toast says there is none.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio468342.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                saveListScroll();
                expandPlaylist();
                Audio468342.buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                Intent intent = null;
                String text = "";
                // Sharing prefers the service's now-playing text, ignoring "No track", plus the
                // current item's web uri. Without a loaded track it falls back to the playlist's
                // current item label, and finally to the default title.
                if ((audioService != null) && (audioService.hasTrack() == true)) {
                    String itemTitle = audioService.getNowPlayingText();
                    if ((itemTitle != null) && (itemTitle.length() > 0) && (itemTitle.equals(getString(R.string.no_track)) == false)) {
                        text = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasWebUri() == true)) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildTrackLabel(audioItem);
                    }
                }
                // give a default if nothing's playing
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        return (handled == true) || (super.onOptionsItemSelected(item));
    }

    /**
     * The list position is saved on every pause, for refreshPlaylistView to restore later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream status and description shows its heading,
     * separator and text together only when its field is non-empty. Otherwise all three are
     * hidden. The title falls back to R.string.track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo == true) && (trackInfoView != null)) {
                View view;
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        text = getString(R.string.track_has_no_title);
                    }
                    else {
                        text = trackInfoTitle;
                    }
                    textView.setText(text);
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // description has been laid out and the scroll range exists.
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch that matches the item: remote metadata for a
            // live stream, asset metadata for a bundled file, or stream metadata otherwise. A
            // stream's status reports back through showTrackInfoDialog, the tags through
            // Audio468342_TrackInfoDialogCallback.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive() == true) {
                    // A live stream is fetched again only when its uri differs from lastHtml.
                    // Otherwise the dialog is swapped straight for one with empty remote info.
                    if (isDifferentFromLastHtml(item.uri) == true) {
                        pendingTrackInfoItem = item;
                        RemoteInfoTask task = new RemoteInfoTask(new Audio468342_TrackInfoItemCallback(this, item));
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }

                } else {
                    pendingTrackInfoItem = item;
                    if (item.isAsset() == true) {
                        AssetInfoTask task = new AssetInfoTask(new Audio468342_TrackInfoDialogCallback(this, item));
                        trackInfoLoader = task;
                        try {
                            String trackUri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Bundled files live under the playlist's folder. With folder "music"
                            // and uri "a.mp3", the asset opened is "music/a.mp3".
                            if ((folder != null) && (folder.equals("") == false)) {
                                trackUri = folder + "/" + trackUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // Clearing the loader and pending item first means a recreation during
                            // the posted swap does not restart the fetch.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // The dialog is swapped for the item's own info in a later message
                                // rather than inside onPrepareDialog, which is still running for it.
                                handler.post(new Audio468342_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(new Audio468342_TrackInfoDialogCallback(this, item));
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item pending, as after a restore that lost it, the empty progress dialog
                // is closed with a message that no info could be got.
                if (handler != null) {
                    handler.post(new Audio468342_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the resolved modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int subMenuItemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = resolveShuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int subMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = resolveRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The sound type comes from the request code, but the track comes from
            // permissionTrackIndex, which must still hold the value stored by
            // requestStoragePermission.
            case 1:
                // Request codes 1, 2 and 3 become the
                // ringtone, notification and alarm sound types for startSetRingtone, the same
                // mapping used in requestStoragePermission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // The pending request is forgotten for every result, granted or not, including codes
        // handed to the superclass.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state refreshes ads and re-syncs an expandable playlist with
     * the manager's last status. EXPANDED expands again, and SAVED reloads the file with a 24-hour
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable == true) {
            AdManager.refresh();
            PlaylistStatus status = Audio468342_PlaylistManager.readStatus(this);
            // Re-expand an expanded playlist, or reload a saved one.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long expireTime = 86400000;
                loadPlaylist(expireTime); // expire in 24 hours.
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
        // Marks that state is being retained across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The dialog's scroll offset is
     * captured only while dialog 2 is showing; otherwise the stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once, registers the three local receivers if absent, and refreshes the
     * controls. The bind's START intent carries player type 0.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // The two flags together keep a second bind from being queued while the first has not yet
        // connected.
        if ((serviceConnected == false) && (serviceBinding == false)) {
            serviceBinding = true;
            Intent intent = new Intent("com.music.newpunjabisongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, so repeated starts without a stop do not
        // register duplicates.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.music.newpunjabisongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.Audio468342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.music.newpunjabisongs.Audio468342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.music.newpunjabisongs.Audio468342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.music.newpunjabisongs.Audio468342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.music.newpunjabisongs.Audio468342.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync. Unbinding happens only if the connection completed. Receivers are
     * unregistered and nulled so onStart recreates them, and cached view references are cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((playlistExpandable == true) && (Audio468342_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected == true) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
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
        // Clearing these cached views makes the next update look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * -1 means no toolbar colour came back, so only the accent pass runs and the control bar's
     * background is left as is.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onToolbarSwatchReady(int wantedColor, int wantedAccent) {
        if (wantedColor != -1) {
            toolbarColor = wantedColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Now run through the controls and change their color
        applyThemeColors(wantedAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /////////////// PUBLIC ///////////////////
    ///////////////////////////////////////////
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        Audio468342.buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id is the action and the item id is the track index,
     * matching onContextItemSelected. The ringtone entry appears only on devices with a phone
     * radio, and the info entry only when the row resolves to an item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex) == true) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((showRingtoneMenu == true) && (isPhoneCapable() == true)) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu == true) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu == true) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu == true) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio468342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity()  {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /////////////// PRIVATE ///////////////////
    ///////////////////////////////////////////
    private static String buildEventName() {
        String tag = "Audio";
        return tag.toLowerCase() + "_event";
    }

    /**
     * -1 takes the active colour from the toolbar theme's primary text colour. Otherwise the given
     * colour is used. The inactive colour starts equal to it and is replaced by the theme's
     * secondary colour when the theme attribute resolves. Transport buttons and times are tinted
     * active, and shuffle and repeat inactive.
     */
    private void applyThemeColors(int wantedColor) {

        if (wantedColor != -1) {
            activeColor = wantedColor;
        }
        else {
            int defaultColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultColor != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, defaultColor);
                activeColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        }
        // Make the inactive color consistent with the chosen swatch.
        inactiveColor = activeColor;
        int baseTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, baseTheme), activeColor);
        }
        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButtonView = (ImageView)findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView = (ImageView)findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButtonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButtonView != null) {
            shuffleButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButtonView != null) {
            repeatButtonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Below API 23 there is no separate grant, so this always reports true there.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service derives for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save the
     * result to the JSON file. A fresh, empty expander playlist with the current modes is
     * installed as the manager's current playlist first. Refresh progress starts at once, and
     * PLAYLIST_EXPANDED or an error stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.music.newpunjabisongs.Audio468342.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio468342_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio468342/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio468342_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468342_track_files);
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468342_track_titles);
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468342_track_descriptions);
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468342_track_types);
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio468342_playlist.json");
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenu();
    }

    /**
     * A fixed preferences name, so the stored modes are shared by every screen that opens this
     * name, not only this activity.
     */
    private SharedPreferences getPlayerPrefs() {
        String prefsName = "com.music.newpunjabisongs.AudioActivity";
        return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as OFF, so the result is non-null whenever the preferences object
     * exists. valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPlayerPrefs();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode, defaulting to SEQUENTIAL under the key "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPlayerPrefs();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws.
     */
    private String getTypeLabel(int type) {
        int id = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Collapse the refresh menu item's progress, and forget any pending request to show it.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The playlist reaches the manager through its static current playlist, which is set before
     * the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.music.newpunjabisongs.Audio468342.PlaylistManager.action.SAVE", null, this, Audio468342_PlaylistManager.class);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio468342_playlist.json");
        Audio468342_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as phone-capable. Only a reported PHONE_TYPE_NONE hides
     * ringtone support.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * maxTime is passed as the saved file's maximum age in milliseconds; onCreate uses 86400000,
     * that is 24 × 60 × 60 × 1000.
     */
    private void loadPlaylist(long maxTime) {
        Intent intent = new Intent("com.music.newpunjabisongs.Audio468342.PlaylistManager.action.LOAD", null, this, Audio468342_PlaylistManager.class);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio468342_playlist.json");
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTime);
        startService(intent);
    }

    /**
     * A null url is never different; any other url is different unless it equals lastHtml exactly.
     */
    private boolean isDifferentFromLastHtml(String url) {
        boolean result = false;
        if ((url != null) && (url.equals(lastHtml) == false)) {
            result = true;
        }
        return result;
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same list,
     * as judged by isSameList. Most controls key off this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist()) == true)) {
            result = true;
        }
        return result;
    }

    /**
     * Makes trackIndex current and, if the adapter has an item there and the service exists, hands
     * our playlist to the service and starts the track. Without an adapter, item or service, only
     * the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // Update the service's playlist to be the current playlist.
                audioService.setPlaylist(playlist);
                // Resume position and autoresume are cleared so the chosen track starts from the
                // beginning.
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view forces the next title update to look the view up
                // again.
                titleView = null;
                // Bind to the service if it isn't connected yet.
                if (serviceConnected == false) {
                    // The play intent doubles as the bind intent when the connection is not up
                    // yet; onServiceConnected then refreshes the controls.
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Attaches an adapter on first use, or swaps the playlist into the existing one, then restores
     * the saved scroll. A pending autoplay fires only when the service is stopped, or paused on a
     * different list. The request is cleared either way, so a track playing elsewhere is not
     * interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio468342));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null) {
            if (audioService != null) {
                // We either autoplay a specific track, or the first track of the playlist.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
                    if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isCurrentList == false))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                }
                else if (playlistLoadPending == true) {
                    boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
                    if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (isCurrentList == false))) {
                        playTrack(0);
                    }
                    playlistLoadPending = false;
                }
            }
        }
    }

    /**
     * Saved preferences win. The playlist's own mode, then the service's, then OFF are used only
     * when no saved mode is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = null;
        mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as resolveRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = null;
        mode = getSavedShuffleMode();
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
     * Reads the activity-private preferences written by saveListScroll; with nothing stored it
     * scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The playlist's playback state
            // name and current index are also stored, and commit writes them synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString("playerState", state);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu is not built yet, the request is parked in progressPending for
     * onCreateOptionsMenu; otherwise the action view expands at once.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Hands newPlaylist to the service. When the service holds a different copy of the same list,
     * its current track is located in newPlaylist, first by item and then by uri, and made
     * current. For example, a current item now at row 5 moves the index to 5. A service playing an
     * unrelated list is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers have already assigned newPlaylist to the playlist field, so this
                // compares the service's list with the new one.
                if (servicePlaylist.sameAs(playlist) == false) {
                    if (servicePlaylist.isSameList(newPlaylist) == false) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the service's
                    // current item. Otherwise the index is recovered from that item, or becomes -1
                    // when the service has none.
                    if ((trackIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // We also need to transfer the track index over to the new playlist.
                    if (newPlaylist.isValidIndex(trackIndex) == true) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Playback state is copied whenever the service had a list, so rows of the new
                // list show the live state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Records the request, then asks for storage permission using the sound type as the request
     * code, so onRequestPermissionsResult can map it back. If permission is already granted, the
     * sound is set at once and the request cleared.
     */
    private void requestStoragePermission(int type, int index) {
        permissionRequestType = type;
        permissionTrackIndex = index;
        // Check whether the WRITE_EXTERNAL_STORAGE permission has been granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user denied it before, explain why it is needed first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier denial, a rationale dialog is shown first. OK issues the real
                // request, and Cancel, any other button or dismissal drops the pending request.
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio468342.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            // Otherwise, go ahead and request permission.
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Shows a rationale, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult continues from there. Cancel or dismissal drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestType = type;
        permissionTrackIndex = index;
        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String uri = "package:com.music.newpunjabisongs";
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(uri));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the seek bar up if it was cleared, then shows a zero position and 0:00.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the view up only when the cached field is null; text is silently dropped if the layout
     * lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the playlist, repaints the indicator and commits it to
     * preferences so resolveRepeatMode returns it from now on. A toast appears only for non-empty
     * text; menu selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null) {
            if (text.length() > 0) {
                showToast(text);
            }
        }
    }

    /**
     * Sets the mode on our playlist, reshuffling it for SHUFFLE, and on the service's list. That
     * list is reshuffled only when hasSameOrder says it does not already match ours. The mode is
     * then committed to preferences and shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isPlayingCurrent = false;
                if (playlist != null) {
                    isPlayingCurrent = servicePlaylist.hasSameOrder(playlist);
                }
                if (isPlayingCurrent == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null) {
            if (text.length() > 0) {
                showToast(text);
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later no_track comparisons see the
     * intended text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument;
     * back-dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null messages are ignored. Otherwise the single cached toast is retargeted and
     * shown.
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

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and for ringtones a phone-capable device. Each failure shows a toast. On success the
     * item, folder and type go to SetRingtoneService. type must be a RingtoneManager type, or
     * getTypeLabel throws.
     */
    private void startSetRingtone(int trackIndex, int type) {
        AudioItem item = null;
        if (isExternalStorageMounted() == true) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex) == true) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams can't be set as a sound.
                    if (item.type.isLive() == true) {
                        String text = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if ((isPhoneCapable() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String text = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works only when the time view is already cached. It stops the flashing and leaves the time
     * steadily visible.
     */
    private void startStatusBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the info callbacks and runnables. It clears the fetch state at once, then on the
     * handler closes progress dialog 3 and fills the dialog 2 fields before showing it.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // TrackInfo2.empty() is compared by reference, so only that exact instance
                    // counts as no info. Any real result adds the stream title after a blank line
                    // and a status block.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        String infoTitle = item.title;
                        if (info.getStreamTitle().length() > 0) {
                            infoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
                        }
                        trackInfoTitle = infoTitle;
                        String status;
                        // Any non-zero status reads as online, and zero as offline.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Remote info carries no tags, so artist, album and year are blanked, and the
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Refreshes the control bar from the service. It is enabled only while the service plays this
     * list. The duration becomes the seek bar maximum, and polling starts when playing. Otherwise
     * the bar is disabled and zeroed, the title reads "No track", and the rows redraw.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist() == true)) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when nothing has been shown
                    // yet or "No track" is showing, so an error message set by a broadcast
                    // survives.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String text = "0:00";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);
                    int totalTime = audioService.getDuration();
                    text = "0:00";
                    // A duration of -1 means unknown and is shown as 0:00.
                    if (totalTime != -1) {
                        text = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list. The
                        // elapsed text follows the thumb whenever a service exists.
                        if (fromUser == true) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist() == true) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                startStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when the caller says playing and
     * the service is on this list.
     */
    private void updatePlayPauseButtons(boolean runningCurrentTrack) {
        boolean running = false;
        if (runningCurrentTrack == true) {
            if (isPlayingCurrentPlaylist() == true) {
                running = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (running == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (running == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and ONE_TRACK end with the active tint and
     * OFF with the inactive tint, each applied with SRC_IN.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int id;
            switch(mode) {
                case ALL_TRACKS:
                    id = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(id));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    id = activeColor;
                    break;
                case ONE_TRACK:
                    id = R.drawable.ic_repeat_one_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(id));
                    id = activeColor;
                    break;
                case OFF:
                    id = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(id));
                    id = inactiveColor;
                    break;
                default:
                    id = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(id));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(id, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL resets
     * the shuffle icon and applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int id;
            switch(mode) {
                case SHUFFLE:
                    id = activeColor;
                    break;
                case SEQUENTIAL:
                    id = R.drawable.ic_shuffle_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(id));
                    id = inactiveColor;
                    break;
                default:
                    id = R.drawable.ic_shuffle_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(id));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(id, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and the
     * player's current state. doInBackground reports whether any entry changed, and onPostExecute
     * redraws the rows if so. activity must be assigned before execute, because it is dereferenced
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio468342 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass, so a cancel from onStop ends the
                    // scan early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked downloaded whose file is gone, or whose cache is
                                // disabled, loses the flag. An entry in DOWNLOADED state without
                                // the flag regains it if the file exists, and falls back to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    // The cached file is gone.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, queued downloadable non-live items
                                // start downloading. PLAYING or STREAMING entries that are not the
                                // service's current item are set to STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentList || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped player leaves the
                            // status unchanged.
                            if (isCurrentList && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are reconciled against the
                    // files; playback states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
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

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; the adapter is refreshed only for a
            // non-cancelled run that changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
