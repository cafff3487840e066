/*
 * Music screen that lists a playlist of audio tracks, plays them through a bound AudioService, and
 * keeps the list, seek bar, time labels and play/pause/shuffle/repeat controls in step with that
 * service. onCreate either builds the playlist at once from resource arrays or asks the
 * Audio462580_PlaylistManager service to load or expand it. That service hands the result back
 * through its static shared playlist plus a local broadcast, which PlaylistManagerReceiver adopts.
 * onStart binds the player and registers the local receivers, and onStop undoes both, so service
 * updates reach the UI only while the screen is started. Context-menu actions cover track info
 * dialogs, cache downloads, playback control and setting a track as ringtone, notification or
 * alarm sound after a write-settings and storage permission flow.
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
 * Music activity.
 */
public class Audio462580 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Passed unchanged as the analytics activity type, and lower-cased with an "_event" suffix by
     * analyticsEventName.
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Name given to every playlist built here, both the synchronous build in onCreate and the seed
     * build in expandPlaylist, so both carry the same identifier.
     */
    private static final String PLAYLIST_IDENTIFIER = "Audio462580/playlist_5";
    /**
     * File the playlist manager is asked to read in loadPlaylist and write in savePlaylistFile.
     * The same name goes to createLoadIntent on the cache-and-play path, so every path uses one
     * file.
     */
    private static final String PLAYLIST_FILENAME = "Audio462580_playlist.json";
    /**
     * Prefix for the manager's actions (.action.LOAD, .action.EXPAND, .action.SAVE) and its
     * broadcasts (.broadcast.*). The strings built here must match what the manager sends, or
     * PlaylistManagerReceiver never fires.
     */
    private static final String PLAYLIST_MGR_PREFIX = "com.music.newpunjabisongs.Audio462580.PlaylistManager";
    private static final String PLAYLIST_MGR_EXTRA_PREFIX = "com.music.newpunjabisongs.PlaylistManager.extra";
    /**
     * Prefix both for the extras given to SetRingtoneService and for the RINGTONE_SET and ERROR
     * broadcasts that SetRingtoneReceiver filters on.
     */
    private static final String SET_RINGTONE_SVC_PREFIX = "com.music.newpunjabisongs.SetRingtoneService";
    private static final String AUDIO_CACHE_ACTION_PREFIX = "com.music.newpunjabisongs.AudioCache.action";
    private static final String AUDIO_EXTRA_PREFIX = "com.music.newpunjabisongs.extra";
    private static final String AUDIO_BROADCAST_PREFIX = "com.music.newpunjabisongs.broadcast";

    // Sets track to auto play.
    private static final String PARAM_AUTOPLAY_TRACK = "AutoPlayTrack";

    // Indicates auto play notification was received for a specific track
    private static final String PARAM_FROM_NOTIFICATION = "fromNotification";

    // Dialog IDs:
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Shown as an indeterminate progress dialog. Its onPrepareDialog branch is what actually
     * starts the lookup task, so showing this dialog is the trigger for a track info request.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    // Context menu IDs:
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * These values serve as the menu item group id, while the item id carries the list row
     * position. onContextItemSelected switches on the group and reads the row back from the item
     * id.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_UNCACHE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    // Request codes:
    private static final int REQ_CODE_RINGTONE = 1;
    /**
     * Codes 1 to 3 double as runtime permission request codes and as pendingRequestCode values, so
     * onRequestPermissionsResult can map them back to a RingtoneManager type. 50 is used only with
     * startActivityForResult for the system write-settings screen.
     */
    private static final int REQ_CODE_NOTIFICATION = 2;
    private static final int REQ_CODE_ALARM = 3;
    private static final int REQ_CODE_SYSTEM_WRITE_SETTINGS = 50;

    // Saved values.
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Holds the pending AudioItem as a Parcelable. After recreation onCreate restores it, and the
     * progress dialog's prepare step restarts the lookup for that item.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Bundle keys for the pending refresh spin and for the refresh menu item's visibility. Both
     * are restored in onCreate and then consulted by onCreateOptionsMenu.
     */
    private static final String KEY_SHOW_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Keys in the named preferences file returned by getAppPrefs. The stored values are enum
     * names, parsed back with valueOf in getSavedShuffleMode and getSavedRepeatMode.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity-private preferences written by saveListScroll. Only KEY_LIST_INDEX is
     * read back, by restoreListScroll.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker. isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Set to true when a configuration change retains instance state, and reset to false in each
     * onPause.
     */
    private boolean configChanging;
    /**
     * Playlist shown in the list. It can be replaced by the service's own object on connect, or by
     * the manager's shared copy after a LOADED or EXPANDED broadcast, so other code must not keep
     * an old reference.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager. In that case the
     * playlist arrives asynchronously, is saved back in onStop, and is re-synced in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service exist. The flag
     * is cleared after that single attempt, in either refreshList or onServiceConnected, whichever
     * gets there first.
     */
    private boolean autoPlayOnLoad;
    /**
     * Resource id from DefaultTitleProvider, resolved once in onCreate, with -1 meaning not yet
     * resolved. It is used to get the fallback title for share texts.
     */
    int defaultColor = -1;
    /**
     * Which ringtone request (codes 1 to 3) and which row are waiting on a permission answer, with
     * -1 meaning none. Every path that ends a request resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    private String statusText;
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation = -1;

    // Context menu options.
    private boolean ringtoneEnabled = true;
    /**
     * Flags that decide which context-menu entries are added. Each handler checks its flag again
     * before it acts.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share item is pinned as an always-shown action; when false it is
     * removed from the menu.
     */
    private boolean shareInMenu = true;

    // UI references.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with refreshEnabled set. While it is null,
     * startRefreshSpin only records the request in refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up lazily and cached. playTrack and onStop set titleView to null, so the next use
     * finds the view again in the current layout.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * A single Toast reused by showToast, so quick successive mode changes replace the message on
     * screen instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Tints for active and inactive controls. applyThemeColor overwrites both from the toolbar
     * theme. Shuffle and repeat icons use primaryColor when their mode is on and secondaryColor
     * when it is off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    // Track info.
    boolean trackInfoShowing;
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, onSaveInstanceState saves
     * them, and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured when state is saved and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Task currently fetching track info, and the item it is for. showTrackInfo and the progress
     * dialog's cancel clear them, and onDestroy cancels any task still running.
     */
    TrackInfoTask pendingLoader;
    AudioItem pendingItem;
    /**
     * Compared with a live stream's uri by isDifferentFromLastBad. When the two are equal, the
     * remote lookup is skipped and an empty info is shown. It is volatile, so a value written on
     * another thread is visible here.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Created while the activity is constructed, so it runs posted work on that thread's looper.
     * showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and cleared in onStop if one is set.
     */
    private CacheSyncTask cacheSyncTask;

    // Track to play once the service and playlist are ready.
    private int pendingTrackIndex = -1;

    // Refresh action state:
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is shown. It is true only for expandable playlists.
     */
    private boolean refreshEnabled;

    // Audio service:
    private AudioService audioService;
    /**
     * Set by cacheConnection. Cache actions use the service directly when it is bound and fall
     * back to start intents when it is not.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheSession;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested stops onStart from binding a
     * second time while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * In-process broadcast manager. All three receivers register with it, so they only see
     * broadcasts sent through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * On connect, this reconciles the activity's playlist with the service's playlist, starts any
     * pending auto-play, and redraws the controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Draws the controls from the service's current state straight away. This happens
            // before the playlist swap below, which may replace the playlist object.
            refreshPlaybackUi();

            // A paused track from this playlist makes the elapsed-time label blink, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list equal to ours, the activity adopts
                // the service's object so its current index and state are kept. Otherwise the
                // activity pushes its own playlist to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        // Use service playlist to keep its current state.
                        playlist = servicePlaylist;
                        // Clears any saved resume point and turns auto-resume off, so the handover
                        // does not restart playback by itself.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the launching intent takes priority over autoPlayOnLoad. Both
                // are one-shot and are cleared after use, so a later reconnect does not replay
                // anything.
                if (pendingTrackIndex >= 0) {
                    // Auto play notification created playerService.
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    // Explicitly start first track of playlist.
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // Refresh icons in case there was pending shuffle/repeat action.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect, this selects audio_cache.dat as the cache service's current file and preloads
     * this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio462580_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the connection also drops the cache session.
            cacheBound = false;
            cacheSession = null;
        }
    };

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Example: ANALYTICS_ACTIVITY_TYPE "Audio" gives "audio_event".
     */
    private static String analyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the UI, restores saved dialog and refresh state, then starts getting the playlist.
     * The playlist is joined with playback later, when the service connection made in onStart
     * completes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set action bar title.
        setToolbarTitle(R.string.Audio462580_activity_title);

        // Include control buttons once from separate layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated at most once per creation. With setInflatedId(-1) the inflated view
        // keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set button handlers.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Every control present in the layout sends its clicks to onClick, which dispatches on the
        // view id. A missing button is skipped.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Use a linear layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes cannot alter the RecyclerView's own size, which lets it
        // skip resizing itself when the rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Apply themed default color for text.
        if (defaultColor == -1) {
            defaultColor = DefaultTitleProvider.getDefaultTitleId(this);
        }

        // Set when a track info lookup was in progress at save time. Together with
        // trackInfoShowing, it makes the load below ask for a maximum age of 0.
        boolean showGettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Resume previous state that was saved.
            trackInfoShowing = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

            // A saved pendingItem means the progress dialog was open. When the dialog is re-shown,
            // its prepare step restarts the lookup for this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the last status line that was shown under the controls.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(KEY_SHOW_PROGRESS);
            refreshEnabled = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE_PLAYLIST);
        }

        // The PARAM_AUTOPLAY_TRACK extra becomes pendingTrackIndex, which is played once both the
        // service and the playlist are ready. It is -1 when the extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            // Check extras for options:

            pendingTrackIndex = intent.getIntExtra(PARAM_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(PARAM_FROM_NOTIFICATION, false);
        }

        // Only autoplay through Intent.
        autoPlayOnLoad = false;

        // If the manager is not already loading, this decides how to obtain the playlist.
        // Otherwise only the refresh UI is restored, and the activity waits for the manager's
        // broadcast.
        if (!Audio462580_PlaylistManager.isLoading(this)) {
            // Determine if playlist is expandable.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio462580_track_types, R.array.Audio462580_track_files);
            if (playlistExpandable) {
                // Load saved playlist, or if not found initiate expand
                // and save.
                refreshEnabled = true;
                boolean trackInfoPending = trackInfoShowing || showGettingTrackInfo;
                // Sent as the MAX_AGE_MILLISECS extra: 0 while a track info dialog is shown or
                // pending, otherwise 86400000 ms, which is 24 hours.
                loadPlaylist(trackInfoPending ? 0L : 86400000L);
            } else {
                // Load playlist, then call refreshList().
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_IDENTIFIER;
                expander = expander.addTracks(this,
                        R.array.Audio462580_track_files,
                        R.array.Audio462580_track_titles,
                        R.array.Audio462580_track_descriptions,
                        R.array.Audio462580_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is recomputed, because
            // there is no saved bundle to supply it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio462580_track_types, R.array.Audio462580_track_files);
                refreshEnabled = playlistExpandable;
            }

            // Shows the spinner while an expansion is under way. The EXPANDED broadcast or an
            // ERROR_EXPANDING status stops it.
            if (Audio462580_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys control Music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content advertisement.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 tells applyThemeColor to take the primary color from the toolbar theme,
        // because no toolbar swatch is available yet.
        applyThemeColor(-1);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED. startSetRingtone checks it
     * before anything else.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request, explains why access is needed, and on OK opens the system
     * write-settings screen for this package. The answer comes back in onActivityResult under code
     * 50, which continues the flow. The negative button or a cancel clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.music.newpunjabisongs"));
                                startActivityForResult(intent, REQ_CODE_SYSTEM_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * On API 23 and above, writing system settings needs a separate user grant, which
     * Settings.System.canWrite reports. Lower versions return true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Second stage of the ringtone flow: it makes sure WRITE_EXTERNAL_STORAGE is granted, then
     * calls startSetRingtone with the RingtoneManager type that matches the request code. If the
     * permission is missing, the answer arrives in onRequestPermissionsResult under the same code,
     * which takes the row from pendingPermissionTrack.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show rationale and request permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which still holds the
                                        // requestCode stored above unless another request has
                                        // replaced it in the meantime.
                                        ActivityCompat.requestPermissions(
                                                Audio462580.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already has write permission.
            switch (requestCode) {
                case REQ_CODE_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_CODE_NOTIFICATION:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_CODE_ALARM:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The ringtone service has already been started synchronously, so the request is
            // finished and is cleared here rather than in a callback.
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     * cancelListener covers dismissal by back press or by touching outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and telephony is present for ringtones only. Each failed check
     * shows its own toast. On success SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void startSetRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Get the audio item and start the service to copy and set it.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(SET_RINGTONE_SVC_PREFIX + ".AUDIO_ITEM", audioItem);
                        intent.putExtra(SET_RINGTONE_SVC_PREFIX + ".AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(SET_RINGTONE_SVC_PREFIX + ".RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have labels. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME. The result arrives as PLAYLIST_LOADED, with the
     * playlist in getSharedPlaylist, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MGR_PREFIX + ".action.LOAD",
                null,
                this,
                Audio462580_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MGR_EXTRA_PREFIX + ".FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MGR_EXTRA_PREFIX + ".MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager's shared playlist with a named build that has no tracks added but carries
     * the current modes. It then passes the resource array ids so the service can fill the
     * playlist and save it. The result arrives as PLAYLIST_EXPANDED, and the spinner runs until
     * that or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MGR_PREFIX + ".action.EXPAND",
                null,
                getApplicationContext(),
                Audio462580_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_IDENTIFIER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio462580_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra(PLAYLIST_MGR_EXTRA_PREFIX + ".FILES_RES_ID", R.array.Audio462580_track_files);
        intent.putExtra(PLAYLIST_MGR_EXTRA_PREFIX + ".TITLES_RES_ID", R.array.Audio462580_track_titles);
        intent.putExtra(PLAYLIST_MGR_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID", R.array.Audio462580_track_descriptions);
        intent.putExtra(PLAYLIST_MGR_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID", R.array.Audio462580_track_types);
        intent.putExtra(PLAYLIST_MGR_EXTRA_PREFIX + ".FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MGR_EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpin();
    }

    /**
     * Creates the adapter on the first call or swaps in the current playlist, then restores the
     * scroll position. Finally it makes at most one auto-play attempt, and only when both the
     * playlist and the service exist.
     */
    private void refreshList() {
        // Nothing to do if no recyclerView.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio462580));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Without both the playlist and the service no track can start. pendingTrackIndex stays
        // set, so onServiceConnected can play it later.
        if (playlist == null || audioService == null) {
            return;
        }

        // Example: the service is paused on another list, so samePlaylist is false and the pending
        // track plays. If it is paused on this list, nothing starts, so the user's pause is kept.
        // If it is playing, nothing starts either.
        if (pendingTrackIndex >= 0) {
            // Verify playlist is same as service's current playlist.
            boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());

            // Play the pending track if the service is ready, or is paused
            // and not playing this playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(pendingTrackIndex);
            }

            // Only autoplay once!
            pendingTrackIndex = -1;
        } else if (!autoPlayOnLoad) {
            return;
        } else {
            // Verify playlist is same as service's current playlist.
            boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());

            // Play the first track if the service is ready, or is paused
            // and not playing this playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }

        // Only autoplay once!
        autoPlayOnLoad = false;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListScroll, or to row 0 when nothing
     * was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore list position saved in onPause.
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * When no row is fully visible (NO_POSITION), 0 is stored. The playback state name and current
     * index are stored too. commit writes the values synchronously before it returns.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can be saved and
     * restored. refreshPlaybackUi and the receiver compare statusText with the "no track" string.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setElapsedText(String elapsed) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    private void setTotalTimeText(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * True only when both objects exist and the service's playlist counts as the same list. Most
     * service-driven UI updates are gated on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Requires the cache service and a non-empty file name, then checks that the file at the path
     * the service reports exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise refreshSpinning stays
     * true, so onCreateOptionsMenu starts the spin once the menu is built.
     */
    private void startRefreshSpin() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the spinner if the menu exists, and always clears the pending request, so a later
     * menu rebuild will not restart the spin.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Marks index as current in the local playlist, hands the playlist to the service, and sends
     * the service's play action with TRACK_INDEX. If no connection exists yet, the same intent is
     * used to bind, so onServiceConnected draws the UI later. Otherwise the UI is refreshed right
     * away.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track is read through the adapter, so nothing plays before refreshList has installed
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio462580.this,
                    audioService.getClass());
            intent.putExtra(AUDIO_EXTRA_PREFIX + ".TRACK_INDEX", index);
            startService(intent);

            // Force reload.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Has two modes. If the service is not playing this playlist, the controls are reset to 0:00
     * and "no track". Otherwise the seek range, position, times, title and play/pause state all
     * come from the service, and the progress ticker is started while it plays.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                // Disable seekBar.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setElapsedText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Clear item state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Position and duration are -1 when unknown, and both then fall back to progress 0
                // and "0:00". Example: position -1 gives progress 0 and "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only overwritten when nothing meaningful is shown, so an error
                    // message or stream title set by a broadcast is not replaced.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String elapsedText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        elapsedText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        elapsedText = "0:00";
                    }
                    setElapsedText(elapsedText);

                    int duration = audioService.getDuration();
                    String totalText;
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTimeText(totalText);

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second ticker, which posts itself again only while
                        // the service is still playing.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh. Only user drags seek, and only when
                // this playlist is the one playing, while the elapsed text follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runs on the UI thread through seekBar.postDelayed. It stops rescheduling itself once the
     * service stops playing, or once onStop has cleared seekBar.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Receives a lookup result. It first clears the pending task, then on the handler's thread
     * closes the progress dialog, builds the dialog text and opens the info dialog. For a stream
     * with info, the station name is appended after a blank line and a status block is built;
     * otherwise only the item's title and description are used.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                                 String shoutcast = "";
                                 // Compares references, so only the exact TrackInfo2.empty()
                                 // instance counts as having no info.
                                 if (info != null && info != TrackInfo2.empty()) {
                                     String newline = System.getProperty("line.separator");
                                     String title = item.title;
                                     String stationName = info.getStreamTitle();
                                     if (stationName.length() > 0) {
                                         title += newline + newline + stationName;
                                     }
                                     trackInfoTitle = title;

                                     // A status of 0 maps to the offline text and any other value
                                     // to online. Each following line is joined with the platform
                                     // line separator.
                                     shoutcast += getString(
                                             (info.status != 0) ?
                                                     R.string.metadata_status_online :
                                                     R.string.metadata_status_offline);

                                     shoutcast += newline +
                                             getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

                                     shoutcast += newline +
                                             getString(R.string.metadata_peak_listeners, info.peakListeners);

                                     shoutcast += newline +
                                             getString(R.string.metadata_max_listeners, info.maxListeners);

                                     shoutcast += newline +
                                             getString(R.string.metadata_bitrate, info.bitrate);
                                 } else {
                                     trackInfoTitle = item.title;
                                 }
                                 trackInfoShoutcast = shoutcast;
                                 // This lookup supplies no artist, album or year, so these are
                                 // cleared and onPrepareDialog hides their sections.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";

                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;

                                 trackInfoShowing = true;
                                 showDialog(TRACK_INFO_DIALOG_ID);

                                 isDifferentFromLastBad(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Builds "title (artist, album, year)" from only the parts present, then appends the uri if it
     * is a web uri, and wraps the result in listening_to. Example: title "Song", artist "X", no
     * album, year "Y" gives "Song (X, Y)". With no title the raw uri is used. A null track still
     * yields listening_to with an empty label.
     */
    private String buildTrackLabel( AudioItem track )
    {
        String trackLabel = "";
        if ( track != null )
        {
            String title = track.title;
            if ( title != null && title.length() > 0 )
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean haveArtist = ( artist != null && artist.length() > 0 );
                boolean haveAlbum = ( album != null && album.length() > 0 );
                boolean haveYear = ( year != null && year.length() > 0 );

                if ( haveArtist || haveAlbum || haveYear )
                {
                    title += " (";
                    if ( haveArtist )
                    {
                        title += artist;
                        if ( haveAlbum )
                        {
                            title += ", " + album;
                        }
                        if ( haveYear )
                        {
                            title += ", " + year;
                        }
                    } else if ( haveAlbum )
                    {
                        title += album;
                        if ( haveYear )
                        {
                            title += ", " + year;
                        }
                    } else if ( haveYear )
                    {
                        title += year;
                    }
                    title += ")";
                }

                if ( track.hasWebUri() )
                {
                    if ( title.length() > 0 )
                    {
                        title += " ";
                    }
                    title += track.uri;
                }

                trackLabel = title;
            }
            else
            {
                String uri = track.uri;
                if ( uri != null && uri.length() > 0 )
                {
                    trackLabel = track.uri;
                }
            }
        }
        return getString( R.string.listening_to, trackLabel );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio462580_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions such as NO_POSITION are ignored. Any other tap plays that row
     * immediately.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Exactly one of play and pause is visible at a time. Pause shows only when the service is
     * playing and the playlist is this one.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false for a null argument or one equal to lastBadHtml, and true otherwise, including
     * when lastBadHtml is null.
     */
    private boolean isDifferentFromLastBad( String html )
    {
        return ( html != null ) && ( !html.equals( lastBadHtml ) );
    }

    /**
     * SHUFFLE tints the current drawable with primaryColor. SEQUENTIAL and any other mode reset
     * the drawable and tint it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's copy, shuffling each on
     * SHUFFLE. The service copy is not shuffled again when its order already matches the local
     * list, for example when both are the same object. The mode is then persisted, and
     * getShuffleMode reads the persisted value first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Force playlist to shuffle if switching to shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list may be the same object as playlist, after the adoption in
        // onServiceConnected, or a separate copy.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    !(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // Save mode for comparison.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon with secondaryColor. ALL_TRACKS shows the plain icon with
     * primaryColor. ONE_TRACK shows the repeat-one icon with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the icon, and persists the
     * enum name under KEY_REPEAT_MODE. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save mode for comparison.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preferences file, separate from the activity-private preferences that saveListScroll
     * uses.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.music.newpunjabisongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. valueOf throws IllegalArgumentException if a
     * stored name matches no constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(
                prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(
                prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The stored value takes precedence. The playlist, service and SEQUENTIAL fallbacks only apply
     * when getAppPrefs returns null, because getSavedShuffleMode already supplies a default for a
     * missing key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Same precedence as getShuffleMode: the stored value first, with the playlist, service and
     * OFF fallbacks used only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * Null or empty messages are ignored. Otherwise the shared toast's text is replaced and the
     * toast is shown again.
     */
    private void showToast(String message) {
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        configChanging = false;
    }

    /**
     * For expandable playlists, coming back from the background re-syncs with the manager. An
     * EXPANDED status re-expands from resources, and a SAVED status reloads the file with the same
     * 86400000 ms maximum age used in onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio462580_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player service, creating it if needed, unless it is already bound or a bind is
     * pending. Then it registers the audio, ringtone and playlist receivers once each and redraws
     * the controls. onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Restore active player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start servicePlayer in specified mode, and bind to it.
        if (!serviceBound && !bindRequested) {
            // Set before binding, so a second onStart before the connection completes does not
            // bind again.
            bindRequested = true;
            Intent startServiceIntent = new Intent("com.music.newpunjabisongs.audio.action.START",
                    null,
                    Audio462580.this,
                    AudioService.class);
            startServiceIntent.putExtra(AUDIO_EXTRA_PREFIX + ".PLAYER_TYPE", 0);
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Check intents for Audio broadcasts:
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_PREFIX + ".STATE_CHANGED");
            filter.addAction(AUDIO_BROADCAST_PREFIX + ".NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(AUDIO_BROADCAST_PREFIX + ".POSITION_CHANGED");
            filter.addAction(AUDIO_BROADCAST_PREFIX + ".TRACK_CHANGED");
            filter.addAction(AUDIO_BROADCAST_PREFIX + ".ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_SVC_PREFIX + ".RINGTONE_SET");
            filter.addAction(SET_RINGTONE_SVC_PREFIX + ".ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    PLAYLIST_MGR_PREFIX + ".broadcast.PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_MGR_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MGR_PREFIX + ".broadcast.PLAYLIST_SAVED");
            filter.addAction(PLAYLIST_MGR_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_MGR_PREFIX + ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels any cache sync, unbinds,
     * unregisters every receiver, and drops titleView and seekBar so onStart's refresh looks them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio462580_PlaylistManager.isBusy(this)) {
            savePlaylistFile();
        }

        // Cancel running task(s).
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service if a connection was established.
        if (serviceBound) {
            // Only a completed connection is unbound. A bind that is still pending leaves
            // bindRequested true, so onStart will not request another.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Release the receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear un-owned view references.
        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * Cancels any running track info task and drops the service reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves every value that onCreate reads back. The dialog's scroll offset is read live from its
     * ScrollView, and only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            // Preserve this to allow track info dialog to open again
            // after orientation change.
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, trackInfoShowing);
        // Outside this branch, the last stored trackInfoScrollY is not written to the bundle, so a
        // restore then reads the default 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_SHOW_PROGRESS, refreshSpinning);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH, refreshEnabled);

        savedInstanceState.putBoolean(KEY_EXPANDABLE_PLAYLIST, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Previously saved state is restored in onCreate().
    }

    /**
     * Called during a configuration change. It sets configChanging before delegating to the
     * superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives both ringtone service broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((SET_RINGTONE_SVC_PREFIX + ".RINGTONE_SET").equals(action)) {
                // Nothing to do.
            } else if ((SET_RINGTONE_SVC_PREFIX + ".ERROR").equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the shared playlist while keeping
     * the current modes. NOT_LOADED falls back to expansion. ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PLAYLIST_MGR_PREFIX + ".broadcast.PLAYLIST_LOADED").equals(action)) {
                // Judged against the old playlist before it is replaced. It is also true when the
                // service has no playlist yet.
                boolean playingThis = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio462580_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    // Original playlist is replaced with loaded copy,
                    // but the modes need to be kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncs the service first, so its current track and playback state are carried
                    // into the new list before the list is redrawn.
                    syncAudioServicePlaylist(playlist);
                    refreshList();

                    // Apply and retain existing playlist modes.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is handed straight back to the manager to save.
                    savePlaylistFile();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ((PLAYLIST_MGR_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved file exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ((PLAYLIST_MGR_PREFIX + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean playingThis = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio462580_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    // Original playlist is replaced with expanded copy,
                    // but the modes need to be kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAudioServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshSpin();
            } else if ((PLAYLIST_MGR_PREFIX + ".broadcast.PLAYLIST_SAVED").equals(action)) {
                // Nothing to do.
            } else if ((PLAYLIST_MGR_PREFIX + ".broadcast.ERROR").equals(action)) {
                String statusString = intent.getStringExtra(PLAYLIST_MGR_EXTRA_PREFIX + ".STATUS");
                if (statusString != null) {
                    // valueOf throws if the string names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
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
            // Nothing to do.
        }
    }

    /**
     * Updates the controls from the player's broadcasts. Each broadcast is ignored unless the
     * service is playing this playlist, so playback from another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ((AUDIO_BROADCAST_PREFIX + ".STATE_CHANGED").equals(action)) {
                String stateString = intent.getStringExtra(AUDIO_EXTRA_PREFIX + ".STATE");
                intent.getIntExtra(AUDIO_EXTRA_PREFIX + ".PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows pause and a zeroed position before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Stopped resets the position and buttons, and blanks the title unless it
                    // already reads "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        // Other playback state.
                        break;
                }

                // Update playlist state icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ((AUDIO_BROADCAST_PREFIX + ".POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(AUDIO_EXTRA_PREFIX + ".SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                }
            } else if ((AUDIO_BROADCAST_PREFIX + ".NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String trackTitle = intent.getStringExtra(AUDIO_EXTRA_PREFIX + ".NOW_PLAYING_TEXT");
                // Empty text shows "no track". When the service is stopped and the title shows
                // something other than "no track", the title is blanked. Otherwise the received
                // text is shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ((AUDIO_BROADCAST_PREFIX + ".TRACK_CHANGED").equals(action)) {
                // Nothing to do.
            } else if ((AUDIO_BROADCAST_PREFIX + ".ERROR").equals(action)) {
                String errorMessage = intent.getStringExtra(AUDIO_EXTRA_PREFIX + ".ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The view toggled is the elapsed-time label. Blinking only starts once that label has been
     * looked up.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping leaves the elapsed-time label visible, whatever phase the blink was in.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean titleVisible = false;
    /**
     * Each tick flips the elapsed-time label between visible and invisible. The tick timing comes
     * from BlinkTimer.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Gives the service newPlaylist while keeping playback where it is. If the service's old list
     * is not our current playlist but holds the same tracks, the track the service is playing is
     * located in the new list and made current. If the service holds a different list altogether,
     * the method returns without changes.
     */
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (!oldPlaylist.sameAs(playlist)) {
                    if (!oldPlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if its item matches what the service is
                    // actually playing. Otherwise the current item is searched for in the new
                    // list, first by item and then by uri.
                    if (index == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Search for current track, then fall back to its URI.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) leaves newPlaylist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service already had a list, the new list takes over the service's
                // playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The playlist reaches the manager through its static shared slot, not inside the intent. The
     * SAVE action then targets PLAYLIST_FILENAME.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(PLAYLIST_MGR_PREFIX + ".action.SAVE",
                null,
                this,
                Audio462580_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MGR_EXTRA_PREFIX + ".FILENAME", PLAYLIST_FILENAME);
        Audio462580_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each time the menu opens, checks the sub-menu items for the current shuffle and repeat
     * modes. Any shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Set checked menu item.
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Set checked menu item.
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned or removed according to shareInMenu. The refresh item is kept only
     * when refreshEnabled is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resources:

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Here a spin that was requested before the menu existed finally starts.
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            // Do not show menu item yet.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Returns true only for the items it marks handled; every other selection goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track, or shows a toast when there is none (index -1).
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes apply only when a playlist exists. Without one, the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Saves the scroll position first, then rebuilds the playlist from resources through
            // the manager.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text plus the current item's web uri. It falls
                // back to the current playlist item's label, then to the default title. The "no
                // track" placeholder is never used as the title.
                String shareTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Don't share stream title if a status message is shown.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareTitle = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, defaultColor));
                }

                // Sends plain text with ACTION_SEND, started directly without a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }

                handled = true;
                break;

            default:
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Every entry uses its action as the group id and the row position as the item id, which
     * onContextItemSelected reads back. The track info entry needs a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info.
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony. Notification and alarm sounds
            // depend only on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Treats a missing TelephonyManager as telephony being present. Only PHONE_TYPE_NONE counts as
     * having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dispatches on the group id, with the item id giving the row position. It returns true for
     * every group handled here, even when the action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // ItemId holds the list item index.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog. That dialog's prepare step starts the
            // lookup.
            case CONTEXT_MENU_TRACK_INFO: {
                AudioItem trackItem = (playlist != null) ? playlist.getItem(index) : null;
                if (trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
                break;
            }

            // Ringtone, notification and alarm share one flow. Without the write-settings grant,
            // the settings screen comes first and onActivityResult continues to the storage
            // permission step.
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQ_CODE_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQ_CODE_RINGTONE, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQ_CODE_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQ_CODE_NOTIFICATION, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQ_CODE_ALARM, index);
                    } else {
                        requestWriteSettings(REQ_CODE_ALARM, index);
                    }
                }
                break;
            }

            // Shares one row's label, falling back to the default title if the label is empty. A
            // missing playlist or item shows a toast instead.
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    String shareTitle = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            shareTitle = buildTrackLabel(currentItem);
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to,
                                        DefaultTitleProvider.getTitle(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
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
            }

            // Downloads directly through a bound cache service, or else starts that service with a
            // DOWNLOAD intent that does not auto-play. Live streams and items that cannot be
            // downloaded are skipped.
            case CONTEXT_MENU_CACHE: {
                AudioItem trackItem = (playlist != null) ? playlist.getItem(index) : null;
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(trackItem.uri);
                    } else {
                        Intent startIntent = new Intent(
                                AUDIO_CACHE_ACTION_PREFIX + ".DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        startIntent.putExtra(AUDIO_EXTRA_PREFIX + ".FROM_URI", trackItem.uri);
                        startIntent.putExtra(AUDIO_EXTRA_PREFIX + ".AUTOPLAY", false);
                        startService(startIntent);
                    }
                }
                break;
            }

            // Builds a PLAY intent for this row, adding the playlist id, the manager prefix, the
            // title and a pending intent that reloads the playlist file. It wraps that intent in a
            // PendingIntent and gives it to the cache service as the autoplay callback for the
            // download.
            case CONTEXT_MENU_CACHE_AND_PLAY: {
                AudioItem trackItem = (playlist != null) ? playlist.getItem(index) : null;
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next(), so
                    // two such intents are never treated as the same one.
                    int notificationRID = RequestCodes.next();
                    Playlist queue = playlist;

                    String title = trackItem.title;
                    Intent playIntent = new Intent(
                            "com.music.newpunjabisongs.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra(AUDIO_EXTRA_PREFIX + ".TRACK_INDEX", index);
                    playIntent.putExtra(AUDIO_EXTRA_PREFIX + ".PLAYER_TYPE", 0);
                    if (queue != null) {
                        playIntent.putExtra(AUDIO_EXTRA_PREFIX + ".PLAYLIST_ID", queue.id);
                    }
                    playIntent.putExtra(AUDIO_EXTRA_PREFIX + ".PLAYLIST_MANAGER_PREFIX",
                            Audio462580_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra(AUDIO_EXTRA_PREFIX + ".TITLE", title);
                    }

                    Intent loadIntent = Audio462580_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra(AUDIO_EXTRA_PREFIX + ".PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent callbackIntent =
                            PendingIntent.getService(this, notificationRID, playIntent, 0);
                    if (callbackIntent != null) {
                        if (cacheService != null) {
                            // cacheService owns/uses callbackIntent.
                            cacheService.download(trackItem.uri, false, true, callbackIntent);
                        } else {
                            Intent startIntent = new Intent(
                                    AUDIO_CACHE_ACTION_PREFIX + ".DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra(AUDIO_EXTRA_PREFIX + ".FROM_URI", trackItem.uri);
                            startIntent.putExtra(AUDIO_EXTRA_PREFIX + ".AUTOPLAY", true);
                            startIntent.putExtra(AUDIO_EXTRA_PREFIX + ".AUTOPLAY_INTENT", callbackIntent);
                            startService(startIntent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Cancels a running download for the row, and only when the cache service is bound.
            case CONTEXT_MENU_UNCACHE:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Play and resume both start the row from the beginning through playTrack.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME: {
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only on the row the service is currently playing from this list,
            // and clear the resume settings first.
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && playlist != null &&
                        playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null &&
                        playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Reset rewinds the current track to 0 and clears its stored size in the cache. For
            // other rows only the size is cleared, and only when a cache service is bound. The
            // rows are redrawn whenever something changed.
            case CONTEXT_MENU_RESET: {
                if (audioService != null && playlist != null) {
                    boolean send = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        send = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        send = true;
                    }
                    if (send) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the row's downloaded file through the bound cache service, or through a
            // DELETE start intent when it is not bound.
            case CONTEXT_MENU_DELETE: {
                AudioItem trackItem = (playlist != null) ? playlist.getItem(index) : null;
                if (trackItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteDownload(trackItem.uri);
                    } else {
                        Intent deleteIntent = new Intent(
                                AUDIO_CACHE_ACTION_PREFIX + ".DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra(AUDIO_EXTRA_PREFIX + ".FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * An empty grantResults means the request was cancelled, so nothing starts. In every case the
     * pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_CODE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_CODE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Back from the write-settings screen, only canWriteSettings decides the outcome, not the
     * result code. If access was granted and a request is pending, the flow continues to the
     * storage step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_SYSTEM_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingPermissionTrack);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the control buttons by view id. A click on any other view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Gives the service this playlist and starts at its current index, or at 0 when
                // there is no playlist.
                if (audioService != null) {
                    // Set playlist before starting to play.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(AUDIO_EXTRA_PREFIX + ".TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(AUDIO_EXTRA_PREFIX + ".PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service when it is playing this list. Otherwise they
                // only move the local playlist's current index and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL turns
                // shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the info dialog around trackInfoView once. Its OK button and its cancel both clear
     * trackInfoShowing, so the dialog is not reopened after recreation. The progress dialog's
     * cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        trackInfoShowing = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel only clears state and removes the dialog when a lookup task
                        // is actually running.
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills in the title, or a
     * "no title" text, and shows each section only when its text is non-empty. For the progress
     * dialog it starts the lookup that fits the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descrLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descrHeading != null) {
                            descrHeading.setVisibility(View.VISIBLE);
                        }
                        if (descrLine != null) {
                            descrLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the scroll runs after the new text has been laid out
                                // and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descrHeading != null) {
                            descrHeading.setVisibility(View.GONE);
                        }
                        if (descrLine != null) {
                            descrLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // A live stream queries remote info unless its uri equals lastBadHtml, in which case
            // an empty info is shown at once. An asset is read from the APK, and any other item
            // goes through StreamInfoTask.
            case GETTING_TRACK_INFO_DIALOG_ID: {
                AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLive()) {
                        if (isDifferentFromLastBad(trackItem.uri)) {
                            pendingItem = trackItem;
                            TrackInfoItemCallback callback = new TrackInfoItemCallback(this,
                                    trackItem);
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingLoader = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = trackItem;
                        TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this,
                                trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingLoader = task;
                            try {
                                String relativePath;
                                relativePath = trackItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give the asset path
                                // "music/a.mp3". A null or empty folder leaves the uri unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    relativePath = folder + "/" + relativePath;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoader = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, trackItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingLoader = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item, TrackInfoErrorRunnable is posted on the handler.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A bar color other than -1 is kept and painted behind the music controls. The text color is
     * then passed on to tint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int navigationBarTitleColor, int textColor) {
        // Save and reuse match color for action and audio view.
        if (navigationBarTitleColor != -1) {
            toolbarColor = navigationBarTitleColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * A value of -1 means primaryColor is resolved from the toolbar theme's primary text color,
     * and it is left unchanged if the theme attribute does not resolve. Play, pause, prev, next
     * and the text labels use primaryColor.
     */
    private void applyThemeColor(int match_color) {
        if (match_color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                match_color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = match_color;
            }
        } else {
            primaryColor = match_color;
        }

        // secondaryColor starts equal to the primary color and is derived from it through the
        // toolbar theme when one resolves. It tints the shuffle and repeat icons until their mode
        // is refreshed.
        secondaryColor = primaryColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId),
                    primaryColor);
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Background pass that reconciles the cache service's per-item records with the files on disk
     * and with what the player is doing. It returns whether anything changed, so onPostExecute can
     * redraw the list. It reads the owner's fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio462580 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean updated = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean cachedMusicAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (owner.audioService != null) {
                    // The item is compared with the service's current track only when the service
                    // is playing this list. Otherwise the comparison uses AudioItem.empty().
                    boolean playingThis = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    AudioItem currentTrack = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackcount = owner.playlist.size();

                    for (int track = 0; track < trackcount && !isCancelled(); ++track) {
                        AudioItem item = owner.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentTrack);

                            // Only an item already in the cache list can be
                            // out of sync, and so only then process it further:
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A record flagged downloaded whose file is gone, or whose caching
                                // is disabled, is flagged not downloaded. A DOWNLOADED state
                                // without the flag becomes downloaded if the file exists, and is
                                // reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean available = cachedMusicAvailable
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!available) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cachedMusicAvailable
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when auto-download is on. A
                                // PLAYING or STREAMING mark on any row that is not the service's
                                // current track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !isCurrentItem) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track is then marked STREAMING, PLAYING or PAUSED to
                            // match the service, so the list shows its live state.
                            if (playingThis && isCurrentItem) {
                                // Show the item currently playing or paused
                                // as such in the list.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else // audioService == null
                {
                    // Without the player service only the file checks run, and no play-state marks
                    // are changed.
                    int trackcount = owner.playlist.size();
                    for (int track = 0; track < trackcount && !isCancelled(); ++track) {
                        AudioItem item = owner.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;

                            // Only an item already in the cache list can be
                            // out of sync, and so only then process it further:
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean available = cachedMusicAvailable
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!available) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cachedMusicAvailable
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // Return updated flag so UI can refresh if something is done.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only if the task was not cancelled, something changed, and the list
         * view still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Update the track list if cancel wasn't called.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
