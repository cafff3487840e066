/*
 * Drives a music-player screen that lists one track playlist, binds to a playback service and
 * mirrors its state in a seek bar, time labels, play and pause buttons and shuffle and repeat
 * indicators. The playlist is either built at once from string-array resources or, when
 * expandable, obtained through a playlist-manager service whose load, expand and save results come
 * back as local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver updates the
 * controls from playback broadcasts, but only while the service holds the same list as this
 * screen. onStart binds the player and registers the receivers, and onStop unbinds, unregisters
 * and saves the playlist, so the receivers exist only between those two calls. Row context menus
 * set a track as ringtone, notification or alarm sound after a write-settings and storage
 * permission chain, share text, manage cached downloads or open a track-info dialog filled by
 * background tasks, while shuffle and repeat modes persist in shared preferences.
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
 * The activity is its own click listener for the player buttons and also the item-click and
 * context-menu listener of the PlaylistAdapter rows, which is why refreshPlaylistAdapter passes
 * this three times when it builds the adapter. Row taps arrive in onItemClick and long presses in
 * onCreateContextMenu, both with the row position.
 */
public class Audio497265 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached under the "material" style name.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Last swatch colour from onToolbarSwatchReady, used as the background of the music controls
     * bar so it matches the toolbar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether service text may overwrite it,
     * and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Set by playerConnection when the bind completes and cleared in onDestroy.
     * onServiceDisconnected and onStop clear only serviceBound, so code that must know whether the
     * service is connected should check that flag as well.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Most cache actions in onContextItemSelected fall back to
     * starting AudioCacheService with an explicit intent when this is null, so they work with or
     * without the bound instance.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so it cannot
     * outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated by onCreateDialog for id 2 and filled on
     * each showing by onPrepareDialog; onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState while the
     * dialog shows and reapplied after the description text is set. showTrackInfo resets it to 0
     * for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog reads them; a null or empty value
     * hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onPrepareDialog for id 3 reads it to pick a fetch task,
     * and it is saved as a parcelable so a recreated activity forces a fresh playlist load and can
     * fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI kept across recreation under the LastBad7Html key. isNewBadHtml compares a live stream's
     * URI with it, and a live URI equal to it skips the remote fetch. Declared volatile, so a
     * write on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them. It decides in
     * onCreate between loading through the manager and building the playlist in place, and gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first row plays as soon as both a playlist and a service exist; onCreate
     * clears it, and both onServiceConnected and refreshPlaylistAdapter clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, used as the progress indicator by expanding its action
     * view; null when the menu has not been created or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that progress was requested before the options menu existed. onCreateOptionsMenu
     * replays the request, removeProgressAction clears it, and it survives recreation in the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists, so
     * only those can show progress on that item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is showing. onPrepareDialog fills the view only when it is
     * set, the dialog's OK and cancel clear it, and onCreate restores it to decide whether to
     * force a fresh load.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both hold the same list, after which both names refer to one object and index or mode
     * changes made through either are seen by the other.
     */
    private Playlist playlist;
    /**
     * Pending cache request; the cache connection clears it when the service disconnects.
     */
    private AudioCacheApi pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the default title used in share text when no track text exists; -1 means not
     * yet resolved, and onCreate looks it up in that case.
     */
    int titleResId = -1;
    /**
     * Pending sound-setting request: the code (1 ringtone, 2 notification, 3 alarm) and the
     * playlist position. -1 in both means none is in flight. They are kept in fields because the
     * write-settings screen, the rationale dialog and the permission result all come back later.
     */
    private int permissionRequestCode = -1;
    private int permissionPosition = -1;
    /**
     * Player type read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls, replaced by applyThemeColors from onCreate and again from
     * onToolbarSwatchReady; secondaryColor is then derived from this value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound mirrors the connection callbacks. serviceBinding marks a bind already requested
     * so onStart and playTrackAt do not bind a second time while one is pending; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the ringtone, notification, alarm and share row actions and the share toolbar
     * item. onCreateContextMenu uses them to add items and onContextItemSelected checks them again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the time-label blink; the blink runnable applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that creates the activity; track-info results and error
     * runnables are posted through it so the dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent.
     * onServiceConnected or refreshPlaylistAdapter consume it once and reset it to -1, so only the
     * first opportunity plays it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Player connection. On connect it syncs the controls, restarts the paused blink, reconciles
     * this screen's playlist with the service's and runs any pending auto-play, then redraws the
     * shuffle and repeat indicators from the persisted modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // The service is read through serviceRef.get(), so audioService can be null here;
            // every use below checks it first, and syncUIWithService treats null as inactive.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Syncing first means that with a service holding another list the controls show the
            // no-track state, before the playlist reconciliation below may change that.
            syncUIWithService();

            // A paused track of this same playlist starts the time label blinking, matching what
            // AudioServiceReceiver does for a Paused broadcast, since no broadcast is delivered
            // for a state reached before binding.
            if (audioService != null && isPlaylistActive()) {

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Three cases: the service has no playlist, so it takes this one with resumePosition 0
            // and auto-resume off; it holds the same list, so this screen adopts the service's
            // instance and points the adapter at it, keeping its current index and state; or it
            // holds another list, which is left alone until a track is played here.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameList(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch index wins over autoPlayFirst, and each is consumed so a later
                // reconnect after onStop and onStart does not play again. For example an
                // AutoPlayTrack extra of 3 plays row 3, then the index becomes -1 and
                // autoPlayFirst false.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators read the persisted modes, not the service's, so a mode stored in
            // preferences is shown even when the service uses another.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache connection. On connect it stores the service, names the general cache data file and
     * preloads this screen's own cache file; on disconnect it drops the flag and the pending
     * request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio497265_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate 0
            // (VISIBLE) and 4 (INVISIBLE). stopBlink ends the cycle with the label visible,
            // whichever phase it was in.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                blinkVisible = (blinkVisible == false);
            }
        }
    });
    /**
     * Once-a-second progress loop. Each run copies the service position to the seek bar and the
     * current-time label, then reposts itself through the seek bar only while the service reports
     * playing, so the loop ends by itself when playback stops or pauses. syncUIWithService starts
     * it.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the label then shows
                    // 0:00 rather than a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(Audio497265.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as title followed by the present parts of artist, album and year in
     * parentheses, separated by commas. Title "Song", artist "A" and album "B" give "Song (A, B)";
     * with only an album it is "Song (B)"; with none, just "Song". An item with no title but a URI
     * uses the bare URI, and a null item gives an empty track text. The result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String nowPlayingText = item.title;
            final String trackArtist = item.artist;
            final String trackAlbum = item.album;
            final String trackYear = item.year;

            boolean containsArtist = trackArtist != null && trackArtist.length() > 0;
            boolean containsAlbum = trackAlbum != null && trackAlbum.length() > 0;
            boolean containsYear = trackYear != null && trackYear.length() > 0;
            if (containsArtist || containsAlbum || containsYear) {
                nowPlayingText = nowPlayingText + " (";
                if (containsArtist) {

                    nowPlayingText = nowPlayingText + trackArtist;
                    if (containsAlbum) {
                        nowPlayingText = nowPlayingText + ", " + trackAlbum;
                    }
                    if (containsYear) {
                        nowPlayingText = nowPlayingText + ", " + trackYear;
                    }

                } else if (containsAlbum) {

                    nowPlayingText = nowPlayingText + trackAlbum;
                    if (containsYear) {
                        nowPlayingText = nowPlayingText + ", " + trackYear;
                    }

                } else if (containsYear) {

                    nowPlayingText = nowPlayingText + trackYear;
                }
                nowPlayingText = nowPlayingText + ")";
            }

            // A web URI is appended after a space, so a streamed track's share text also carries
            // its address after the parenthesised details.
            if (item.hasWebUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText = nowPlayingText + " ";
                }
                nowPlayingText = nowPlayingText + item.uri;
            }
            trackText = nowPlayingText;

        } else if (item != null && item.uri != null && item.uri.length() > 0) {

            trackText = item.uri;
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * The request code and track position are kept in fields, because the dialog and the
     * permission result come back asynchronously. Codes 1, 2 and 3 become the ringtone,
     * notification and alarm sound types.
     */
    private void requestSoundPermissionAndSet(final int permissionRequestCode, final int permissionPosition) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionPosition = permissionPosition;

        // Without storage write permission the flow stops here and resumes in
        // onRequestPermissionsResult with the same request code; the fields set above carry the
        // position across that gap.
        if (ContextCompat.checkSelfPermission(Audio497265.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, a confirm dialog explains first. OK (-1,
            // BUTTON_POSITIVE) launches the request; Cancel (-2, BUTTON_NEGATIVE), any other
            // button or dismissing clears the pending request so nothing is set later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case -2:
                                Audio497265.this.permissionRequestCode = -1;
                                Audio497265.this.permissionPosition = -1;
                                return;
                            case -1:
                                // Uses the field, which holds the same code the method stored at
                                // its start, because the click arrives after this method has
                                // returned.
                                ActivityCompat.requestPermissions(Audio497265.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio497265.this.permissionRequestCode);
                                return;
                            default:
                                Audio497265.this.permissionRequestCode = -1;
                                Audio497265.this.permissionPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio497265.this.permissionRequestCode = -1;
                        Audio497265.this.permissionPosition = -1;
                    }
                });

            } else {

                ActivityCompat.requestPermissions(Audio497265.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }
            return;
        }

        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types. The
        // same mapping is repeated in onRequestPermissionsResult.
        switch (permissionRequestCode) {
            case 1:
                setAsSound(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(permissionPosition, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Clears the pending request so a later write-settings or permission result does not
        // repeat it.
        this.permissionRequestCode = -1;
        this.permissionPosition = -1;
    }

    /**
     * maxAgeMillisecs is the maximum age in milliseconds of the saved playlist file that the
     * manager accepts. onCreate passes 0 to force a fresh load, and otherwise 86400000 (one day).
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        // The load runs in the playlist-manager service; this screen learns the outcome only
        // through the LOADED or NOT_LOADED broadcasts PlaylistManagerReceiver listens for, and
        // NOT_LOADED falls back to expandPlaylist.
        final Intent intent = new Intent("com.music.newpunjabisongs.Audio497265.PlaylistManager.action.LOAD", null /*uri*/, this, Audio497265_PlaylistManager.class);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio497265_playlist.json");
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows the result of an info fetch. It clears the task fields, then posts the UI work to
     * handler: dialog 3 (progress) is removed, the trackInfo fields are filled and dialog 2 is
     * shown, whose content onPrepareDialog builds from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastText;

                    // Stream metadata counts only when present and not the shared empty instance.
                    // Then the stream title goes below the item title after a blank line, and the
                    // stream text lists online or offline status, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {

                        final String lineSeparator = System.getProperty("line.separator");

                        if (trackInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcastText = (getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate));

                    } else {

                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those sections for every info dialog shown through showTrackInfo.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog because onPrepareDialog fills the
                    // view only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: primary colour while shuffling, secondary with the plain shuffle
     * icon while sequential. Any other mode gets the sequential look through the default branch,
     * which returns after tinting.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                case SHUFFLE:

                    colorFilter = primaryColor;
                    break;
                default:

                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, reshuffling only when
     * turning SHUFFLE on, then redraws the icon, stores the mode and shows any message. The
     * service list is reshuffled only when this screen has no playlist or the two orders differ
     * after the local shuffle.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously. getShuffleMode reads this key before anything else,
                // so from now on it decides the mode shown and used for new playlists.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour; any other mode falls to the OFF look.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int colorFilter;

            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio497265.this, R.attr.colorPrimary));
                    colorFilter = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and to this playlist, redraws the indicator, stores the
     * mode name under REPEAT_MODE and shows the message when one is given; menu selections pass
     * null and show no toast.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * presses and outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and this activity's playlist is the service's,
     * and the play button otherwise. 0 is VISIBLE and 8 is GONE.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        // For example, playing while the service holds another playlist gives visible true, so the
        // play button shows and pause hides; only playback of this screen's list shows pause.
        final boolean visible = !(playing && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(0);
            } else {
                playButton.setVisibility(8);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(8);
            } else {
                pauseButton.setVisibility(0);
            }
        }
    }

    /**
     * True only for a non-empty name whose path, as the cache service resolves it, exists on disk;
     * false whenever the cache service is not connected.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending request so onActivityResult can resume it, then asks through a dialog. OK
     * opens the system write-settings screen for this package with request code 50; Cancel, other
     * buttons or dismissal clear the request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int permissionPosition) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionPosition = permissionPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2:
                        Audio497265.this.permissionRequestCode = -1;
                        Audio497265.this.permissionPosition = -1;
                        return;
                    case -1:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.music.newpunjabisongs"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio497265.this.permissionRequestCode = -1;
                        Audio497265.this.permissionPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio497265.this.permissionRequestCode = -1;
                Audio497265.this.permissionPosition = -1;
            }
        });
    }

    // Makes the service use the new playlist, keeping the track it is currently on selected.
    private void setPlaylistAndSelectCurrent(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.checkState runs before the comparisons below.
                Playlist.checkState();
                // When the service holds something other than the current playlist, the rest runs
                // only if it is the same list as newPlaylist; a different list returns at once and
                // the service is left untouched.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still names the service's current item;
                    // otherwise the current item is searched in newPlaylist, first by item and
                    // then by URI. A result of -1 or any invalid index leaves the new playlist's
                    // own index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service has a playlist, so the new list always takes the
                // service's playback state along with the selection.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; it then takes newPlaylist unchanged
            // and its resumePosition is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is created lazily and reused with new text, so a fast series of messages replaces
     * what is shown instead of queueing a toast per message. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio497265.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none given: primary then comes from the toolbar theme's primary text
     * colour when that theme attribute resolves, and otherwise keeps its value. Secondary starts
     * equal to primary and is derived from the toolbar theme when available. Transport buttons,
     * title and times get primary; shuffle and repeat indicators get secondary.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {

            if (ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme) != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)));
            }

        } else {

            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;

        if (ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme) != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)), Audio497265.this.primaryColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * position is a playlist position, and soundType is RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM. Live streams cannot be set, and a ringtone needs a
     * phone-capable device.
     */
    private void setAsSound(final int position, final int soundType) {
        // Checks run in order: mounted storage, a playlist, a valid item at the position, not a
        // live stream, and phone capability for ringtones; each failure shows its own long toast.
        // When all pass, SetRingtoneService does the work with the item, the playlist folder and
        // the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {

                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneType() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the row in the playlist, hands the whole playlist to the service and starts its play
     * action with the track index. If the adapter has no item there or the service is not yet
     * known, nothing plays, though the playlist's current index has already changed.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        } else {
            audioItem = null;
        }
        if (audioItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", position);
                startService(intent);
                // Drops the cached title view so the next setTrackTitleText looks it up again.
                trackTitleView = null;

                // A service not bound yet is bound with the play intent, and the connection
                // callback syncs the controls; a bound one is synced right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncUIWithService();
                }
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercasing "Audio" and adding the suffix gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are valid sound types. Any other value throws.
     */
    private String getSoundTypeName(final int soundType) {
        final int nameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(nameResId);
    }

    /**
     * statusText is set even when no title view exists, so the text still reaches the saved state
     * and the no_track comparisons elsewhere.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays and save
     * it afterwards. An expander carrying name, modes and owner class is handed to the manager as
     * its current playlist before the service starts. Progress shows on the refresh item until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status removes it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.music.newpunjabisongs.Audio497265.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio497265_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio497265/playlist_8";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio497265_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio497265_track_files);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio497265_track_titles);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio497265_track_descriptions);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio497265_track_types);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio497265_playlist.json");
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the current playlist in, restores
     * the saved scroll position, then runs any pending auto-play once both a playlist and a
     * service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio497265));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            // Auto-play starts only when the service is stopped, or paused on another list, so a
            // track already playing or paused here is not restarted. The launch index is consumed
            // either way.
            if (autoPlayTrackIndex >= 0) {

                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;

            } else {

                // With neither a launch index nor autoPlayFirst there is nothing to do, and the
                // method returns before autoPlayFirst is touched.
                if (!autoPlayFirst) {
                    return;
                }

                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. The file is named after the audio activity rather than this screen,
     * so the stored shuffle and repeat modes apply to every screen that opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.music.newpunjabisongs.AudioActivity", 0);
    }

    /**
     * Preferences take priority, and the fallbacks run only when getPrefs returns null. Because
     * loadSavedRepeatMode defaults a missing key to OFF, a fresh install reports OFF rather than
     * the playlist's own mode; getShuffleMode behaves the same with SEQUENTIAL.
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
     * valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name, so
     * the key must only ever hold enum names, as applyRepeatMode writes them.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * getPreferences(0) is this activity's own private file, separate from getPrefs. A missing
     * listIndex gives 0, the top of the list.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index; nothing is written without a layout manager.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and hold the same list. Nearly every update from the service,
     * including all AudioServiceReceiver handling, is gated on this, so a service busy with
     * another screen's list leaves these controls alone.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds needs the write-settings grant checked by
     * Settings.System.canWrite; earlier versions grant it with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without voice calls, which cannot take a ringtone.
     * A missing TelephonyManager counts as phone-capable.
     */
    private boolean hasPhoneType() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is MEDIA_MOUNTED, so storage mounted read-only fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // Without the menu item yet, the progress is shown once the options menu is created.
    private void showProgressAction() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the pending flag so a later onCreateOptionsMenu does not show progress again.
     */
    private void removeProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh, since onStop drops it. When inactive the controls reset to
     * 0:00 and no_track, the blink stops and the rows redraw. When active the maximum is set from
     * the duration, the position and duration labels are filled, and the one-second progress loop
     * starts if the service is playing.
     */
    private void syncUIWithService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService == null || !isPlaylistActive()) {

                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                stopBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Service text replaces the title only when the view is not cached, no status
                    // exists or the status is the no_track text, so an error message set from an
                    // ERROR broadcast stays until the title view is dropped.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user (fromUser is true) seek the service, and only for
                // this activity's playlist. Changes from code just update the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist object reaches the manager through a static setter; the intent only names the
     * file to write.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.music.newpunjabisongs.Audio497265.PlaylistManager.action.SAVE", null, this, Audio497265_PlaylistManager.class);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio497265_playlist.json");
        Audio497265_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlink() {
        // Leaves the label visible after stopping, whatever phase the blink was in; nothing
        // happens while the label has not been looked up.
        if (blinkController != null && currentTimeView != null) {

            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored; the analytics name calls below run only after a play
        // attempt.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneType()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio497265_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(Audio497265.this, "material");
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
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code of the write settings screen.
        if (requestCode == 50) {

            if (canWriteSettings()) {
                // A grant resumes the stored request, which may then still ask for storage
                // permission; a refusal drops it. Other request codes only reach the base class.
                if (permissionRequestCode != -1 && permissionPosition != -1) {
                    requestSoundPermissionAndSet(permissionRequestCode, permissionPosition);
                }
            } else {

                permissionRequestCode = -1;
                permissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {

            if (isPlaylistActive()) {

                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {

                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlaylistActive()) {

                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {

                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the persisted mode, with a toast
            // naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {

        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Group IDs match onCreateContextMenu: 1 is ringtone, 2 notification, 3 alarm, 4 share
        // and 6 track info. The higher groups come from other menus.
        switch (menuItem.getGroupId()) {
            case 1:

                // Sound actions first check the write-settings grant. Without it the request
                // detours through the system screen and onActivityResult, and only then reaches
                // the storage-permission step in requestSoundPermissionAndSet.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:

                if (shareEnabled) {
                    // The share text falls back to the default title when the built text is empty;
                    // a missing playlist or item shows an error toast and starts nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, titleResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:

                // Downloads the track and plays it when done. A pending play intent carries track
                // index, playlist id, manager prefix, title and a pending intent that reloads the
                // saved playlist; it goes to the bound cache service, or through a DOWNLOAD intent
                // with AUTOPLAY true. Live or non-downloadable items are skipped.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.music.newpunjabisongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_MANAGER_PREFIX", Audio497265_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.music.newpunjabisongs.extra.TITLE", title);
                        }
                        final Intent playlistLoadIntent = Audio497265_PlaylistManager.createLoadIntent(this, "Audio497265_playlist.json");
                        playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0 /*flags*/));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0 /*flags*/);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD", null /*uri*/, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:

                // Downloads without playing, through the bound service or a DOWNLOAD intent with
                // AUTOPLAY false; live or non-downloadable items are skipped.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD", null /*uri*/, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }

                    }
                }
                break;
            case 13:

                // Cancelling needs the bound cache service; there is no intent route for it here.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:

                // Both groups play the row, as a row tap does.
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track of this same
                // list; resumePosition and auto-resume are reset first.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Rewinds: for the service's current track of this list it seeks to 0 and zeroes
                // the cached size; for other rows it only zeroes the cached size when the cache
                // service is bound. The rows redraw only after a change.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:

                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // it is not connected.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DELETE", null /*uri*/, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }

                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every listed group reports the event consumed, even when its guard skipped the action.
        return true;
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio497265_activity_title);

        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {

            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady relies on when it looks up music_controls.
            musicControls.setInflatedId(-1);
            final View controlsView = musicControls.inflate();
            if (controlsView == null) {

                musicControls.setVisibility(8);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleResId == -1) {
            titleResId = DefaultTitleProvider.getDefaultTitleId(this);
        }
        boolean restoringTrackInfo = false;
        if (state != null) {
            // A restored info dialog or a pending info fetch marks track info as being restored,
            // which below forces a fresh playlist load instead of accepting a saved file.
            restoringTrackInfo = (showingTrackInfo = state.getBoolean("ShowingTrackInfo"));
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;


        // When the manager is already loading, its broadcast will deliver the playlist.
        // Expandability is computed only on a fresh start, since saved state carries it otherwise,
        // and progress shows when the manager is expanding.
        if (Audio497265_PlaylistManager.isLoading(this)) {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio497265_track_types, R.array.Audio497265_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio497265_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio497265_track_types, R.array.Audio497265_track_files);
            // Expandable playlists come from the saved file: a maximum age of 0 forces a reload
            // when track info is shown or restored, and otherwise a file up to a day old is
            // accepted.
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || restoringTrackInfo) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                // Track lists that need no expansion are built in place from the resource arrays
                // with the persisted modes and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio497265.this);
                playlistExpander.name = "Audio497265/playlist_8";
                final Playlist.PlaylistExpander playlistFile = playlistExpander.addTracks(Audio497265.this, R.array.Audio497265_track_files, R.array.Audio497265_track_titles, R.array.Audio497265_track_descriptions, R.array.Audio497265_track_types);
                playlistFile.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistFile.shuffleMode = getShuffleMode();
                playlistFile.repeatMode = getRepeatMode();
                playlistFile.ownerClassName = getClass().getName();
                playlist = playlistFile.build();
                refreshPlaylistAdapter();
            }

        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        setVolumeControlStream(3);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 lets applyThemeColors take colours from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar; with sharing off the item is
        // removed from the menu.
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; holding it lets
        // showProgressAction expand it, and a progress request made before the menu existed is
        // replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the pending item and the service reference before the
        // base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean result = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:

                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {

                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {

                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {

                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            case R.id.share: {
                // Share prefers the service's now-playing text plus a web URI. Without a service
                // track it builds text from the playlist's current item, and when both give
                // nothing it uses the default title.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {

                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {

                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasWebUri()) {

                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlayingText;
                if (nowPlayingText.length() == 0) {
                    shareText = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, titleResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                result = true;
                break;
            }
        }
        return result || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position, playback state and current index available even
        // if the process is ended while in the background.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out, otherwise the saved offset could exceed the content's
                            // height at that moment.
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
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {

                    // Live streams whose URI equals lastBadHtml skip the remote fetch and show the
                    // item's own info with empty stream data.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;

                        final Audio497265_TrackInfoItemCallback callback = new Audio497265_TrackInfoItemCallback(this, item);
                        final RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {

                        showTrackInfo(item, TrackInfo2.empty());
                    }

                } else {

                    this.pendingTrackInfoItem = item;

                    final Audio497265_TrackInfoDialogCallback callback = new Audio497265_TrackInfoDialogCallback(this, item);

                    if (item.isAsset()) {

                        // Local file asset; read its metadata from the asset file.
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});

                        } catch (IOException ex) {

                            // An asset that cannot be opened clears the pending fields and posts a
                            // runnable with the item instead of a task.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (handler != null) {

                                handler.post(new Audio497265_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {

                        final StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {

                // With no pending item, an error runnable is posted instead of a fetch.
                if (handler != null) {

                    handler.post(new Audio497265_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem checkedShuffleItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedItemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only a grant for codes 1 to 3 calls setAsSound with the stored position. The pending
        // fields are cleared in every case, including codes passed on to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 stands for the alarm sound and maps to TYPE_ALARM, the same
                    // mapping as in requestSoundPermissionAndSet.
                    setAsSound(permissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists it follows the manager's last status: EXPANDED expands again,
        // SAVED reloads a file up to a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus loadingPlaylistStatus = Audio497265_PlaylistManager.readStatus(this);
            if (loadingPlaylistStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (loadingPlaylistStatus == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L /*maxAgeMillisecs*/);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                outState.putInt("TrackInfoScrollY", trackInfoScrollY = scrollView.getScrollY());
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
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.music.newpunjabisongs.audio.action.START", null /*uri*/, this, AudioService.class);
            intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.music.newpunjabisongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.music.newpunjabisongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.music.newpunjabisongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.music.newpunjabisongs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.music.newpunjabisongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.music.newpunjabisongs.Audio497265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.music.newpunjabisongs.Audio497265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.music.newpunjabisongs.Audio497265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.music.newpunjabisongs.Audio497265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.music.newpunjabisongs.Audio497265.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        syncUIWithService();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio497265_PlaylistManager.isBusy(this)) {

            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {

            unbindService(playerConnection);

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
        trackTitleView = null;
        seekBar = null;

        removeProgressAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.music.newpunjabisongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED maps the
     * state extra onto the controls and redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message; TRACK_CHANGED matches the
     * filter but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (isPlaylistActive()) {

                if ("com.music.newpunjabisongs.broadcast.STATE_CHANGED".equals(action)) {

                    final String stateName = intent.getStringExtra("com.music.newpunjabisongs.extra.STATE");
                    intent.getIntExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:

                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            // Preparing already shows the pause button and clears the position,
                            // since a track is about to start.
                            updatePlayPauseVisibility(true);

                            stopBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:

                            syncUIWithService();

                            updatePlayPauseVisibility(true);

                            stopBlink();
                            break;
                        case Stopped:

                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseVisibility(false);

                            stopBlink();
                            // On stop a real title is blanked, but the no_track text is left in
                            // place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                                setTrackTitleText("");
                            }
                            break;
                        // Paused shows play and starts the blink, which the Preparing, Playing and
                        // Stopped states stop again.
                        case Paused:

                            updatePlayPauseVisibility(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    if ("com.music.newpunjabisongs.broadcast.POSITION_CHANGED".equals(action)) {

                        if (seekBar != null) {
                            final int seekPosition = intent.getIntExtra("com.music.newpunjabisongs.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }

                    } else {
                        if ("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                            String nowPlayingText = intent.getStringExtra("com.music.newpunjabisongs.extra.NOW_PLAYING_TEXT");
                            // Empty text becomes no_track. While stopped, incoming text is blanked
                            // when a real title is shown, so a stopped player does not show a
                            // stale title.
                            if (nowPlayingText == null || nowPlayingText.length() == 0) {

                                nowPlayingText = getString(R.string.no_track);
                            } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                                nowPlayingText = "";
                            }
                            setTrackTitleText(nowPlayingText);

                        } else {

                            if (!"com.music.newpunjabisongs.broadcast.TRACK_CHANGED".equals(action) && "com.music.newpunjabisongs.broadcast.ERROR".equals(action)) {
                                final String errorMessage = intent.getStringExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE");

                                if (errorMessage != null) {
                                    setTrackTitleText(errorMessage);
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles playlist-manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the persisted modes, reconcile it with the service and refresh the list and
     * icons; LOADED also saves, resyncs and restarts a paused blink, while EXPANDED ends the
     * progress. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.music.newpunjabisongs.Audio497265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service gets the new list afterwards
                // only if it had none or held the same list as the old one here, so another
                // screen's list is left alone.
                final boolean needsQueueing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio497265_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistAndSelectCurrent(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (needsQueueing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    syncUIWithService();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.music.newpunjabisongs.Audio497265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
            } else if ("com.music.newpunjabisongs.Audio497265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean needsQueueing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio497265_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistAndSelectCurrent(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needsQueueing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                removeProgressAction();
            } else if (!"com.music.newpunjabisongs.Audio497265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.music.newpunjabisongs.Audio497265.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING acts, by
                    // ending the refresh progress.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            removeProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist track's cache entry with the files on disk and
     * with the player, returning whether anything changed so onPostExecute can redraw the list. It
     * stops between tracks once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio497265 owner;

        // Brings the cache state of each track in line with the cached files and the player.
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = owner.playlist;
            boolean updated = false;
            if (playlist != null && owner.audioCacheService != null) {

                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();
                if (owner.audioService != null) {

                    final boolean currentPlaylist = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    // When the service plays another list, currentPlaylist is false, so the
                    // player-state block below is skipped for every track and only the file checks
                    // run.
                    final AudioItem current = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem track = owner.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        final String uri = track.uri;
                        final boolean isCurrent = track.matches(current);
                        if (owner.audioCacheService.isInCache(uri)) {

                            final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // A downloaded flag is kept only while caching is on and the file
                            // exists; otherwise the flag is cleared.
                            if (cacheItem.downloaded) {

                                // The cached file may have gone, e.g. when external storage is unavailable.
                                if (!(cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemDownloaded(uri, false);
                                    updated = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // cacheState is read from the snapshot taken before the setItemStatus calls
                            // above, not from the updated entry.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {

                                if (track.isDownloadable() && !track.type.isLive()) {

                                    owner.audioCacheService.downloadFile(track.uri);
                                }

                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!currentPlaylist || !isCurrent)) {

                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track takes the state of the player.
                        if (currentPlaylist && isCurrent) {
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // When the player is neither playing nor paused, the current
                                // track's entry keeps its state and the loop moves on.
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCacheService.setItemStatus(uri, state);
                            updated = true;
                        }
                    }
                } else {

                    // Without a player, only the downloaded-file checks run, with the same rules
                    // as above.
                    final int count = owner.playlist.size();
                    updated = false;
                    for (int j = 0; j < count && !isCancelled(); ++j) {

                        final AudioItem track = owner.playlist.getItem(j);
                        if (track == null) {
                            continue;
                        }

                        final String uri = track.uri;
                        if (owner.audioCacheService.isInCache(uri)) {

                            final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean updated = (Boolean) result;
            // The list redraws only when the pass changed something and was not cancelled.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
