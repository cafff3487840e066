/*
 * Shows one playlist of audio tracks with player controls and drives playback through a bound
 * AudioService, whose local broadcasts about state, position, now-playing text and errors keep the
 * controls up to date. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved as a JSON file by the playlist manager service, whose results come back as
 * broadcasts that swap in the new list and hand it to the audio service. Per-track context menu
 * actions set a track as ringtone, notification or alarm sound after write-settings and storage
 * permission checks, share it, fetch track info through two managed dialogs, or control caching
 * through AudioCacheService. Shuffle and repeat modes live in shared preferences and are pushed
 * both to the activity's playlist and to the service's. onStart binds the service and registers
 * the receivers; onStop saves the playlist, unbinds, unregisters and drops cached view references,
 * which later lookups then find again.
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
 * The adapter reports taps through onItemClick and builds each row's context menu through
 * onCreateContextMenu, passing the row position; the activity's own click listener serves the
 * music control buttons.
 */
public class Audio497220 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance and used by isParentReachable with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each of these flags gates both the menu entry added in onCreateContextMenu and its handling
     * in onContextItemSelected, so turning one off hides the entry and ignores a stray selection
     * of that group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Separate from shareMenuEnabled: this one decides whether the toolbar share action stays in
     * the options menu, not the per-track share entry.
     */
    private boolean shareMenuItemEnabled = true;

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with the audio service's current track, returning a Boolean that tells
     * onPostExecute whether the list must be redrawn. It reads playlist, cacheService and
     * audioService through the activity field, which must point at the running activity before
     * execute is called.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Enclosing activity whose playlist and services are read; all access happens through this
         * reference, not through the outer instance.
         */
        Audio497220 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;
            // Without both a playlist and a cache service there is nothing to reconcile, and the
            // task returns false so no redraw happens.
            if ((playlist != null) && (activity.cacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // samePlaylist tells whether the audio service is playing from this list; only
                    // then can one of its items be the service's current track.
                    boolean samePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // item, and the samePlaylist test below keeps any playing state from being
                    // applied to this list's rows.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // mark/unmark all tracks in the cache that are part of this list
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancelled task stops early
                    // and returns whatever modified held at that point, which onPostExecute then
                    // discards.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameItem = item.matches(currentItem);
                            if (activity.cacheService.isInCache(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry flagged as downloaded is unflagged when caching is
                                // disabled or its file is gone, so the row no longer claims a
                                // local copy.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if file has been deleted, reset state to NONE
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    // Both branches change the record, so either one marks the
                                    // list for a redraw.
                                    modified = true;
                                }
                                // The state is read from the entry fetched before the updates
                                // above and drives the download and stop decisions below.
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic download on, a queued entry starts downloading,
                                // but only for downloadable items that are not live streams, since
                                // a live stream has no end to download.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !sameItem)) {
                                    // A PLAYING or STREAMING mark on any item that is not the
                                    // service's current track of this list is stale, so it is
                                    // turned to STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // adjust state of the current item
                            if (samePlaylist && sameItem) {
                                // The current track's mark follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and left alone in
                                // any other state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-presence checks run; there is no
                    // current track to mark and no automatic download.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.isInCache(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean is boxed into the Object result that onPostExecute casts back.
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onCancelled does nothing, so a cancelled pass never touches the adapter.
            if (!isCancelled()) {
                // A redraw of the whole list happens only when the background pass changed at
                // least one cache record.
                if ((Boolean) result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // toolbar color
    private int toolbarColor;

    // player text view coloring
    private int primaryColor = -536870913;
    /**
     * primaryColor and secondaryColor start at a fixed value that applyThemeColors replaces; the
     * starting value remains only when no toolbar theme attribute resolves and no accent colour is
     * given.
     */
    private int secondaryColor = -536870913;

    /**
     * The value -1 means not set; onCreate replaces it with
     * DefaultTitleProvider.getDefaultTitleId, and the share actions pass it to
     * DefaultTitleProvider.getTitle for their fallback text.
     */
    int accentColor = -1;

    // Playlist which is currently loaded into the list view
    private Playlist playlist;

    // Current status text
    private String statusText;

    // Playlist is expandable if it has remote audio or a file folder listing file
    private boolean playlistExpandable;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // Do we need progress refresh when ready?
    private boolean progressPending;

    /**
     * When true, the next service connection or list refresh starts track 0, unless an
     * autoPlayTrack request takes precedence; onCreate clears it.
     */
    private boolean refreshPending;

    // track index to play once the playlist is available
    private int autoPlayTrack = -1;

    // screen rotation at creation time
    private int lastRotation = -1;

    // recycler view and layout manager
    protected RecyclerView recyclerView;
    /**
     * Used for scrolling to the saved position, to the current track, and for reading the first
     * fully visible row in saveListPosition.
     */
    protected LinearLayoutManager layoutManager;

    // refresh menu item
    private MenuItem refreshMenuItem;

    /**
     * Obtained in onServiceConnected from the binder; stays set after unbinding and is cleared
     * only in onDestroy, so most code also checks serviceBound or isPlayingThisPlaylist.
     */
    private AudioService audioService;

    // Receiver to handle broadcasts from AudioService
    private AudioServiceReceiver audioReceiver;

    // Receiver for set ringtone service broadcasts
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver for playlist manager broadcasts
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * All three receivers are registered with this local manager in onStart and unregistered in
     * onStop, so broadcasts reach them only while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
     * restored with the instance state.
     */
    private boolean refreshNeeded;

    // track info (kept across rotation)
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description area of the track info dialog, read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // item whose track info is being fetched
    AudioItem trackInfoItem;

    // current task for obtaining track info
    TrackInfoTask infoTask;

    // URL of last unsuccessful attempt to download a media stream metadata HTML
    volatile String lastBadHtml;

    // player type
    private PlayerType streamMode = PlayerType.STREAM;

    // cache service
    private AudioCacheService cacheService;
    /**
     * Cache service connection: on connect it selects the shared cache file and preloads this
     * activity's own cache file; on disconnect it clears the bound flag and the session.
     */
    private AudioCacheApi cacheSession;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, so the service is reached
            // directly rather than through IPC.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file is set before the activity-specific file is preloaded.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio497220_cache.dat");
            shouldResumeOnLoad();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
            shouldResumeOnLoad();
        }
    };

    /**
     * Flipped on each blink tick so the elapsed-time view alternates between shown and hidden.
     */
    private boolean titleVisibilityToggle = false;

    // blinks the current time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // First tick with the toggle false hides the view, the next shows it; stopBlinking
                // forces it back to VISIBLE whatever the toggle holds.
                currentTimeView.setVisibility(titleVisibilityToggle ? View.VISIBLE : View.INVISIBLE);
                titleVisibilityToggle = !titleVisibilityToggle;
            }
        }
    });

    // UI item for displaying the media player progress
    private SeekBar progressBar;

    // UI item for displaying current time elapsed
    private TextView currentTimeView;

    // UI item for displaying total time
    private TextView totalTimeView;

    // UI item for displaying track title
    private TextView titleView;

    // Music Controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    // pending permission request and ringtone argument
    private int permissionRequestCode = -1;
    /**
     * Both fields hold -1 when no permission flow is pending; each outcome of the flow, granted,
     * denied or cancelled, resets them.
     */
    private int pendingTrackIndex = -1;

    // toast for showing shuffle/repeat msgs
    private Toast toast = null;

    // Is App connected to AudioService?
    private boolean serviceBound = false;

    // Has binding to AudioService been requested?
    private boolean bindRequested = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; track info callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    // Runnable to update progress. This runnable is attached to the seek bar and
    // reposts itself every second while the track is playing.
    private Runnable progressUpdater = new Runnable() {
        // Each run reads the current position into the seek bar and the elapsed-time text, then
        // posts itself again after 1000 ms only while the service reports playing, so a pause or
        // stop ends the loop until updatePlaybackUi posts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still set to -1 and
                    // the text shows 0:00.
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        progressBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    // The early return skips the pending-progress check, which only runs when the
                    // seek bar has not been found.
                    return;
                }
                hasPendingProgress();
            }
        }
    };

    private static boolean shouldUpdateUi() {
        return true;
    }

    private static boolean hasPendingProgress() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    /**
     * Returns false, so every setAutoResume(shouldResumeOnLoad()) call turns automatic resume off.
     */
    private static boolean shouldResumeOnLoad() {
        return false;
    }

    /**
     * Builds the share text for one item: the title plus details in brackets, the item URI
     * appended when it is a web URI, or the bare URI when there is no title, all wrapped in the
     * listening_to string resource. For title "Song", artist "Ann" and album "Blue" the details
     * part reads "Song (Ann, Blue)".
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Brackets are added only when at least one detail exists; with no artist the list
                // starts with the album, and with neither artist nor album it holds only the year.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For a web URI the title and URI are joined by one space; an empty title would
                // leave just the URI, though this branch is reached only with a non-empty title.
                text = item.hasWebUri() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                // With no title the URI alone is used; with neither, the formatted text wraps an
                // empty string.
                text = item.uri;
            }
        }
        // The resource is formatted with the built text as its argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service derives from the name.
     */
    private boolean isCachedFilePresent(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands one playlist track to SetRingtoneService, which does the writing, after checks made in
     * order: external storage mounted, a playlist present, a track at a valid index, not a live
     * stream, and a phone-capable device when the type is a ringtone. Each failed check shows a
     * long toast and stops.
     */
    private void setAsRingtone(int index, int ringToneType) {
        // External storage must be mounted before anything else is checked, and the toast names
        // the requested sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives a null item and the could-not-get-item toast instead
                // of an exception.
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        // live streams cannot be set as sounds
                        String str = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringToneType));
                        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without a phone radio cannot take a ringtone, but notification and
                    // alarm sounds still go through.
                    if (!hasPhoneService() && (ringToneType == RingtoneManager.TYPE_RINGTONE)) {
                        String str = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's folder and the sound type travel as extras; the
                    // result comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_TYPE", ringToneType);
                    startService(intent);

                } else {
                    // couldn't get selected item
                    String str = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                }
            } else {
                // no playlist
                String str = getString(R.string.error_no_playlist);
                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            }
        } else {
            // external storage not available/mounted
            String str = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringToneType));
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. The code and track index
     * are kept in fields, because the permission callback only returns the code, and
     * onRequestPermissionsResult reads the index back from pendingTrackIndex.
     */
    private void checkPermissionAndSet(int requestCode, int arg) {
        // cache request code and arg in case we need them for callback
        permissionRequestCode = requestCode;
        // The index is stored as well because onRequestPermissionsResult gets only the request
        // code back.
        pendingTrackIndex = arg;
        // check if we have permission required
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When storage write is already granted the action runs at once and the pending state is
        // cleared, since no callback will follow.
        if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
            // we have permission - what was the original operation?
            switch (requestCode) {
                case 1:
                    setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Codes other than 1 to 3 fall through the switch and are cleared here as well.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // should we show an explanation in a dialog?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button asks again using the stored code; any other
                // button or a cancel ends the flow and clears the pending state.
                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                         // showConfirmDialog wires this one listener to both buttons, so the
                         // button is told apart by which.
                         switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // we've shown an explanation, so request permission again
                                ActivityCompat.requestPermissions(Audio497220.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // operation was cancelled
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // operation was cancelled
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // no explanation necessary
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * WRITE_SETTINGS cannot be granted through a runtime request, so after a confirm dialog the
     * user is sent to the system screen for this app with request code 50. onActivityResult then
     * re-checks the setting and, when granted, resumes with the storage check in
     * checkPermissionAndSet using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        // cache request code and arg in case we need them for callback
        permissionRequestCode = requestCode;
        pendingTrackIndex = arg;
        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // we can't request permission,
                        // must send user to Settings Write Settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open for this app's own entry.
                        intent.setData(Uri.parse("package:com.music.newpunjabisongs"));
                        // The code 50 is what onActivityResult matches to resume the pending
                        // action.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // operation was cancelled
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // operation was cancelled
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API level 23 the setting cannot be revoked at runtime, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share the click listener and callers decide by the which argument; dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener);
        AlertDialog dlg = dlgBuilder.create();
        dlg.show();
    }

    /**
     * Only a reported phone type of PHONE_TYPE_NONE returns false; if the telephony service cannot
     * be obtained the device is treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // This result also hides the ringtone entry in the context menu.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other value
     * throws IllegalArgumentException, and the callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Starts playback of one row: the activity's playlist gets the index, the item is fetched
     * through the adapter, and the service is given this playlist with resume disabled and a play
     * intent carrying the index. Nothing is sent when no item exists at that position or the
     * service reference is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set even if the play request is then skipped for lack of a
            // service.
            playlist.setCurrentIndex(index);
        }
        // The adapter is read from recyclerView, which onCreate sets up, so this must not run
        // before onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The service gets this activity's playlist before the play intent, so the index
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio497220.this, audioService.getClass());
                intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes setTrackTitle look it up again on the next
                // call.
                titleView = null;
                // If the service is not bound the same intent is used to bind, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Connection to AudioService: on connect it stores the service, refreshes the controls,
     * reconciles the playlists and starts any playback requested before binding; on disconnect it
     * only clears the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // update the UI
            updatePlaybackUi();
            hasPendingProgress();
            // A paused track blinks its elapsed time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // The service's list wins when it is non-empty and the same list, so both sides share
            // one instance with its index and state; an empty or missing service list is replaced
            // by this activity's list; a non-empty different list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // use the service's instance of this playlist
                    if (playlist.isSameList(p)) {
                        // The adapter is switched too, so the rows show the service's instance.
                        playlist = p;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(shouldResumeOnLoad());
                        shouldResumeOnLoad();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service had no usable list, so it takes this one with resume position 0.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(shouldResumeOnLoad());
                }
                shouldResumeOnLoad();
                // Begin the requested playback
                if (autoPlayTrack >= 0) {
                    // A track requested through the launching intent wins over a pending refresh;
                    // both requests are consumed here so they do not fire again from refreshList.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Run last so the indicators reflect the modes after the playlist swap.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The service reference is kept; only the bound flag changes, which lets the next
            // playTrack bind again.
            serviceBound = false;
        }
    };

    /**
     * Blinking starts only if the elapsed-time view has already been found, since the blink
     * runnable needs it.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
        }
    }

    /**
     * After stopping the timer the view is forced visible, since the timer may have stopped on a
     * hidden tick.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The seek bar is looked up again when needed because onStop clears the reference.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The text is stored in statusText even if the view is missing, so it survives rotation and
     * can be compared with the no_track string.
     */
    private void setTrackTitle(String text) {
        // statusText is saved in onSaveInstanceState and restored in onCreate.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when the argument says playing
     * and the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A service playing another list therefore still shows the play button here.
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
     * True whenever the service holds the same list as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null) && (playlist != null) && playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * Re-reads the whole player state from the service. Progress, duration and title are shown
     * only when the service is playing this playlist. Otherwise the controls are reset to "no
     * track" and the elapsed time stops blinking.
     */
    private void updatePlaybackUi() {
        // The seek bar is fetched on every call because onStop drops the reference.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            // Controls are filled only while the service holds this playlist; otherwise the else
            // branch resets them to the no-track state.
            boolean isPlaying = (audioService != null) && isPlayingThisPlaylist();
            if (isPlaying) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is set to the track duration, so progress and seeking use
                    // the same units that getPosition and seekTo use.
                    progressBar.setMax(audioService.getDuration());
                    // set title just in case it isn't updated properly
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // The title is taken from the service when the view was not found yet, no
                        // title was stored, or the no_track text is showing.
                        final String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    // A position of -1 puts the bar at 0 and shows 0:00; the total time falls back
                    // to 0:00 the same way.
                    int progress = audioService.getPosition();
                    String text;
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        text = TimeFormatter.format(progress);
                    } else {
                        progressBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    progress = audioService.getDuration();
                    text = (progress != -1) ? TimeFormatter.format(progress) : "0:00";
                    setTotalTimeText(text);
                    // The one-second progress loop starts only while playing, so a paused track
                    // shows a fixed position.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is attached on each refresh, replacing the previous one.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: they seek the service when it holds this list and
                        // update the elapsed-time text in any case.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The bar is disabled so the user cannot drag a position when no track of this
                // list is active.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so none still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * An argument of -1 takes the primary text colour from the toolbar theme, any other value is
     * used directly; the secondary colour is derived from the primary through the toolbar theme
     * when that attribute resolves, and equals the primary otherwise. onCreate calls this with -1
     * and onToolbarSwatchReady calls it again with the vibrant colour.
     */
    private void applyThemeColors(int accentColor) {
        // get primary color for text
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = accentColor;
        }
        // Start from the primary colour so a missing toolbar theme leaves both equal.
        secondaryColor = primaryColor;

        //  use toolbar theme as basis for secondary color
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        // set primary items
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start with the secondary colour; the update methods
        // switch them to the primary colour when the mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * An active shuffle tints the indicator with the primary colour; sequential mode resets the
     * drawable and uses the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // update shuffle indicator
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (mode) {
                case SHUFFLE:
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, saves it
     * under PLAYLIST_MODE and shows a toast when a message is given. The activity's list is
     * shuffled whenever shuffle is chosen; the service's list is shuffled only when there is no
     * activity list or hasSameOrder reports a different order, so a shared instance is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = mode;
                if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                        (playlist == null || !p.hasSameOrder(playlist))) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, and loadShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Repeat-all and repeat-off share a drawable and are told apart by colour; repeat-one has its
     * own drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the line before.
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service through its setter and to the activity's playlist directly,
     * then is saved under REPEAT_MODE; a toast follows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Null gives false; otherwise true unless the URL equals the last one recorded as giving no
     * usable status page.
     */
    private boolean isNewBadHtml(String urlString) {
        return (urlString != null) && !urlString.equals(lastBadHtml);
    }

    // display a toast (used to display shuffle/repeat mode)
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // One Toast is reused, so quick taps on the mode indicators replace the text instead
            // of queueing new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            shouldResumeOnLoad();
        }
    }

    /**
     * Preferences win, then the activity's playlist, then the service, then OFF. Because
     * loadRepeatMode defaults to OFF whenever preferences exist, the fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * This named file holds the shuffle and repeat modes; the list position uses the activity's
     * own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.music.newpunjabisongs.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            result = Playlist.RepeatMode.valueOf(name);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            String name = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return result;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex, with 0 when no row is fully visible,
     * plus the playlist's playback state name and current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio497220_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A muted colour of -1 leaves the control strip's background unchanged; the vibrant colour is
     * passed on either way, and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            // set background color of music controls to match toolbar color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // apply theme colors
        applyThemeColors(vibrantColor);
    }

    // return class names of all parent activities
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 returns from the write-settings screen; the result code is not used because
     * the permission is re-read with canWriteSettings. When granted and a request is pending, the
     * flow continues to the storage permission check; otherwise the pending state is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the track index as their item id and the action as their group
        // id, as set up in onCreateContextMenu.
        final int index = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (index != -1) {
            switch (item.getGroupId()) {
                // Sound actions may need two grants in turn: write-settings first through the
                // settings screen, then storage write through checkPermissionAndSet, which
                // onActivityResult reaches once the first is granted.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // The share text comes from getNowPlayingText; the intent is sent with ACTION_SEND
                // and plain text, so the system picks the receiving app.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // An empty text is replaced by the listening_to string around the
                                // default title.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                // couldn't get selected item
                                String str = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // no playlist
                            String str = getString(R.string.error_no_playlist);
                            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 6 and 11 to 19 are handled here, but onCreateContextMenu only adds groups
                // 1 to 4 and 6. Any others must come from menus built elsewhere.
                case 6:
                    // get and show track info
                    if (playlist != null) {
                        // The item is stored and dialog 3 is shown; onPrepareDialog for that
                        // dialog starts the fetch for trackInfoItem.
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // stream and cache from URL
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams can be streamed and
                        // cached.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                            // A code is taken here and another for the load intent below, so the
                            // two PendingIntents have distinct request codes and are kept apart by
                            // the system.
                            int requestCode = RequestCodes.next();
                            final Playlist p = playlist;
                            String title = trackItem.title;
                            // The play intent carries the track index, player type 0, playlist id,
                            // the manager key prefix and the title when there is one, so a later
                            // start can find the right list and track.
                            Intent intent = new Intent("com.music.newpunjabisongs.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", index);
                            intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_MANAGER_PREFIX", Audio497220_PlaylistManager.getKeyPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.music.newpunjabisongs.extra.TITLE", title);
                            }
                            // if audio service is stopped, intent requests load from playlist manager
                            Intent loadIntent = Audio497220_PlaylistManager.createLoadIntent(this, "Audio497220_playlist.json");
                            intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // pending intent which AudioCacheService uses when the download is done
                            PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                            // With the cache service bound the download is started directly with
                            // the pending play intent; otherwise a DOWNLOAD intent with AUTOPLAY
                            // true starts the cache service with the same pending intent.
                            if (pending != null) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, pending);
                                } else {
                                    Intent downloadIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                                // The result of these calls is not used.
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                String str = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // download file to cache
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                            // Plain download into the cache without autoplay, either through a
                            // DOWNLOAD intent when the cache service is not bound or by direct
                            // call when it is.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Play and resume both go through playTrack with the row index.
                case 14:
                case 15:
                    // play or resume this track
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause this track
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Pause is sent only when the service holds this list and the row is its
                        // current track; resume is turned off first.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Audio497220.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // stop this track
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Same guard as pause: only the service's current track of this list can
                        // be stopped from its row.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Audio497220.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // reset this track to start at the beginning
                    if ((audioService != null) && (playlist != null)) {
                        // changed records whether any state was reset, so the list is redrawn only
                        // then.
                        boolean changed = false;
                        // For the service's current track of this list the playback is moved to 0
                        // and, with the cache bound, the item's cache size is set to 0; for any
                        // other row only the cache size is set, and only with the cache bound.
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                        // Without the cache service a non-current row changes nothing and no
                        // redraw happens.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete downloaded file
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // As with downloads, a DELETE intent starts the cache service when it
                            // is not bound; otherwise the service deletes directly.
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups are left to the superclass and this method returns its answer
                    // instead of true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Receives the audio service's local broadcasts and updates the controls, ignoring all of them
     * unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The check also fails when the service reference is null, so broadcasts before
            // binding are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.music.newpunjabisongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.music.newpunjabisongs.extra.STATE");
                intent.getIntExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant; a missing extra makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing the pause button is shown, the progress is zeroed and
                        // any blinking stops.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // On stop the seek bar is looked up again if needed and reset; the title
                        // is blanked unless it already shows the no_track text, which is kept.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldUpdateUi();
                        // A full refresh reloads duration, position and title and restarts the
                        // one-second progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused tracks blink their elapsed time until another state arrives.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their icons match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.music.newpunjabisongs.broadcast.POSITION_CHANGED".equals(action)) {
                // update progress bar progress
                if (progressBar != null) {
                    // The new position, 0 if absent, updates both the bar and the elapsed-time
                    // text.
                    final int position = intent.getIntExtra("com.music.newpunjabisongs.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    hasPendingProgress();
                }
            } else if ("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String text = intent.getStringExtra("com.music.newpunjabisongs.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked when the service is stopped
                // and the title is not no_track; for example, text "Song" arriving after a stop
                // while the title shows "Song" leaves an empty title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.music.newpunjabisongs.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.music.newpunjabisongs.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message leaves it as it
                // is.
                final String msg = intent.getStringExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.music.newpunjabisongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
     * playlist and is handed to the audio service; a list that could not be loaded is expanded
     * from resources; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.music.newpunjabisongs.Audio497220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // inSync is computed before the playlist is replaced, because afterwards the
                // comparison would be made against the new list; it is true when the service has
                // no list or holds the old one.
                boolean inSync = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameList(playlist));
                // The modes are read before the swap and written onto the new list, so a reload
                // keeps the user's settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio497220_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The manager's current playlist is adopted as is; a null one leaves
                    // everything unchanged.
                    playlist = p;
                    // restore the user's repeat/shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the field is replaced, so this.playlist and the argument are
                    // the same list inside setPlaylistFromLoad.
                    setPlaylistFromLoad(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A freshly loaded list is saved back through the manager; the expanded case
                    // skips this step.
                    savePlaylist();
                    // make sure audio service is using this playlist
                    if (inSync) {
                        // The service gets the new list only when it was following this activity's
                        // list or had none.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    shouldUpdateUi();
                    updatePlaybackUi();
                    hasPendingProgress();
                    // Resumes the blinking of a paused track, since the refresh above does not
                    // start it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    shouldResumeOnLoad();
                }

            } else if ("com.music.newpunjabisongs.Audio497220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion, whose result arrives
                // later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.music.newpunjabisongs.Audio497220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded case: sync check and modes before the swap, and no save
                // here because the expand request already asks for saving after expanding.
                boolean inSync = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio497220_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // restore the user's repeat/shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromLoad(playlist);
                    refreshList();
                    updateModeIndicators();
                    // make sure audio service is using this playlist
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    shouldResumeOnLoad();
                }
                // The spinner stops whether or not the manager had a playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.music.newpunjabisongs.Audio497220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.music.newpunjabisongs.Audio497220.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must be a PlaylistStatus name; an unknown one makes valueOf
                    // throw.
                    PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
                    switch (pstatus) {
                        // Only an expansion error ends the spinner; other statuses change nothing.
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

    /**
     * Aligns a freshly loaded list with the audio service's current state and then gives the list
     * to the service with resume position 0. If the service's list is neither sameAs the
     * activity's list nor isSameList with the argument, it returns early and leaves the service
     * alone.
     */
    private void setPlaylistFromLoad(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the lists differ but represent the same list, the current index is carried
                // over before the swap.
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.isSameList(playlist)) {
                        return;
                    }
                    // The service's index is kept when its list still has the service's current
                    // item there. For example, index 3 holding the current item becomes index 3 of
                    // the new list, if valid.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // match up the service's current track in the new list
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Otherwise the current item is located in the new list, first as an
                            // item and then by URI; if both fail the index stays -1 and nothing is
                            // set.
                            currentIndex = playlist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied whenever the service has a list, so rows
                // show the right state.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached only when the early return above is not taken.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Shows the current playlist in the list view, creating the adapter on the first call and
     * swapping its playlist afterwards, then restores the saved scroll position. A pending
     * auto-play track, or track 0 for a pending refresh, starts only when the service is stopped
     * or paused on another list, so it never interrupts playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The activity serves as context and as both click and context menu listener of the
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio497220));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restored on each refresh, so reloading keeps the row the user was looking at.
        restoreListPosition();

        // do we need to start playback if the recycler view was refreshed?
        if (playlist != null && audioService != null) {
            // autoPlayTrack takes precedence over refreshPending.
            if (autoPlayTrack >= 0) {
                final boolean playlistIsEqual = playlist.isSameList(audioService.getPlaylist());
                // For example, with the service paused on this same list the request is dropped,
                // but it is still consumed below.
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistIsEqual)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is consumed whether or not playback started.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                final boolean playlistIsEqual = playlist.isSameList(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistIsEqual)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending the method ends here and refreshPending is left as
                // it is.
                return;
            }
            // Cleared after either request was handled, so a second refresh does not restart
            // playback.
            refreshPending = false;
        }
    }

    /**
     * Asks the playlist manager service to save the current playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.music.newpunjabisongs.Audio497220.PlaylistManager.action.SAVE", null, this, Audio497220_PlaylistManager.class);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio497220_playlist.json");
        // The playlist is set on the manager before the save request is started, so it is in place
        // when the request is sent.
        Audio497220_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the screen in order: music controls inflated from the stub, button listeners, list
     * view, saved state, then the playlist. An expandable playlist is requested from the manager
     * service while a fixed one is built at once from resource arrays; when the manager is already
     * busy the result is left to arrive by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar name
        setToolbarTitle(R.string.Audio497220_activity_title);

        // add music controls to layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated before the buttons are looked up, because play, pause and the other
        // controls live in the inflated layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            // If inflating gives no view the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // music controls
        if (playButton == null) {
            // Play and pause are cached in fields, since their visibility is toggled later; the
            // other buttons are only given the click listener.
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

        // The list view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default title id replaces -1 here and feeds the fallback share text.
        if (accentColor == -1) {
            accentColor = DefaultTitleProvider.getDefaultTitleId(this);
        }

        // restore state from previous sessions
        boolean trackInfoActive;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The key spelling must stay as it is, since onSaveInstanceState writes the same
            // string.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as active track info even if the info dialog was not yet
            // showing.
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressPending lets onCreateOptionsMenu restart the spinner once the refresh item
            // exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; otherwise the track starts once the service
            // connects or the list refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh start never carries over a refresh-triggered playback.
        refreshPending = false;
        // A new request is made only when the manager is not already loading or expanding this
        // list.
        if (!Audio497220_PlaylistManager.isLoadingOrExpanding(this)) {
            // determine whether this playlist is expandable, i.e. requires loading/saving
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio497220_track_types, R.array.Audio497220_track_files);
            // An expandable playlist shows the refresh item and is loaded from the saved JSON
            // file; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 86400000 ms, one day, normally, and 0 when a track info
                // dialog was showing or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // not expandable, so just build the list directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed list is built from the track files, titles, descriptions and types
                // arrays, with the saved modes, and shown right away.
                expander.name = "Audio497220/playlist_0";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio497220_track_files,
                        R.array.Audio497220_track_titles,
                        R.array.Audio497220_track_descriptions,
                        R.array.Audio497220_track_types);
                // Expand mode, modes and owner class are set on the builder before build is
                // called.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // No manager round trip is needed, so the list is shown at once.
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy the flags are worked out here; after
            // recreation they come from the saved state.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio497220_track_types, R.array.Audio497220_track_files);
            }
            // The spinner is started, or deferred through progressPending until the menu exists.
            if (Audio497220_PlaylistManager.isExpanding(this)) {
                // start the spinner if expanding
                startRefreshAnimation();
            }
        }

        // Get the hardware volume controls to change music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Prepare the content ad (if any)
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // apply theme colors
        applyThemeColors(-1);
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed; the refresh item is
     * kept only when refreshNeeded, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // show share icon on toolbar
        if (shareMenuItemEnabled) {
            // startRefreshAnimation needs this field, so it is set only when the item stays in the
            // menu.
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without refresh the field is cleared as well, so the spinner calls fall back to the
        // pending flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater and false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the two managed dialogs: 2 shows the track info and 3 is an indeterminate progress
     * dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
                                                .setTitle(R.string.track_info_dialog_title)
                                                .setView(trackInfoView)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public final void onClick(DialogInterface arg0, int arg1) {
                                                        // OK and cancel both clear showingTrackInfo, so the
                                                        // dialog is not restored after rotation.
                                                        showingTrackInfo = false;
                                                    }
                                                })
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public final void onCancel(DialogInterface dialog) {
                                                        showingTrackInfo = false;
                                                    }
                                                });
                dlg = dlgBuilder.create();
                break;

            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) creates a new one.
            case 3:
                dlg = new ProgressDialog(this);
                ((ProgressDialog)dlg).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dlg).setIndeterminate(true);
                ((ProgressDialog)dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running the cancel does nothing, leaving the dialog to
                        // close on its own.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Fills the info dialog from the stored fields each time it is shown, or, for the progress
     * dialog, starts the fetch suited to the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are filled only while showingTrackInfo is set and the view from
            // onCreateDialog exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text when non-empty and hides
                // all three otherwise; the same rule repeats for album, year, status and
                // description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoArtist);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoAlbum);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoYear);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This field holds the stream status text built by setTrackInfo.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoShoutcast);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoDescription);
                        tv2.setVisibility(View.VISIBLE);
                        // scroll to saved scroll position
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
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item set by the context menu or restored after rotation decides which fetch
            // starts.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch their status page unless this URL is the last recorded bad
                // one, in which case the dialog is filled at once from an empty TrackInfo2.
                if (item.type.isLive()) {
                    // don't recheck the same bad URL repeatedly
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        // A status page that is missing or does not parse marks the URL as bad, so
                        // the next request skips the network.
                        RemoteInfoTask task = new RemoteInfoTask(new Audio497220_TrackInfoItemCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                // Bundled assets are read through an asset file descriptor; other items are read
                // by URI through StreamInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(new Audio497220_TrackInfoDialogCallback(this, item));
                    infoTask = task;
                    try {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The playlist folder, when set, prefixes the path; for example, folder
                        // "music" and URI "a.mp3" open "music/a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset cannot be opened this way,
                        // which leads to the fallback below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The task and item are cleared so no stale fetch remains.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // Failure handling is posted to the handler because this runs inside
                            // onPrepareDialog, while dialog 3 is still being prepared. The item's
                            // own title and description are shown instead.
                            handler.post(new Audio497220_TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(new Audio497220_TrackInfoDialogCallback(this, item));
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed with a message that no info
            // could be got.
            if (handler != null) {
                // Reached when the progress dialog is prepared with no item.
                handler.post(new Audio497220_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Fills the dialog fields from the fetched info. With real info the title becomes the item
     * title, a blank line and the stream title, and the status text lists online or offline,
     * listeners, peaks, the maximum and the bitrate on separate lines; otherwise the item title is
     * used and the status text is empty.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // The empty marker is recognised by identity with TrackInfo2.empty().
        if ((info != null) && (info != TrackInfo2.empty())) {
            String BR = System.getProperty("line.separator");
            // A blank stream title leaves just the item title.
            trackInfoTitle = (info.getStreamTitle().length() > 0) ? (item.title + BR + BR + info.getStreamTitle()) : item.title;
            // Any non-zero status shows the online text.
            shoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + BR + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + BR + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + BR + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + BR + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those rows; the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the fetched info: the task state is cleared right away and the dialog switch is
     * posted to the main handler, which removes the progress dialog, fills the fields, resets the
     * scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 first means the progress dialog does not stay under the
                    // info dialog.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the activity
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as a row with no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the track index as its item id, which
     * onContextItemSelected reads back. Nothing is added for an invalid index, and the track info
     * entry only when the item exists.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int menuItem) {
        if ((playlist != null) && playlist.isValidIndex(menuItem)) {
            final AudioItem item = playlist.getItem(menuItem);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuItem, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, matching the check in
            // setAsRingtone.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, menuItem, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, menuItem, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, menuItem, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, menuItem, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // set menu options state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                repeatMode = getRepeatMode();
                // OFF and any unexpected mode check the repeat-off item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items that set result to true stop there, others also go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track, or shows a toast when there is no playlist or no
                // current index.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.refresh:
                // refresh from config file
                saveListPosition();
                // The scroll position is saved before the list is rebuilt by expansion.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The shuffle items leave result false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat modes change only with a playlist present; without one the item falls
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Stop is sent to the service whenever its reference exists, even if it plays another
            // list.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio497220.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.share:
                // only show "now playing" title text if we have the data handy
                String sharePlayString = "";
                // With a track in the service, the text is its now-playing text unless that is the
                // no_track string, followed by the track's web URI if it has one.
                if (audioService != null && audioService.hasTrack()) {
                    String str = audioService.getNowPlayingText();
                    if (str != null && str.length() > 0) {
                        if (!str.equals(getString(R.string.no_track))) {
                            sharePlayString = getString(R.string.listening_to, str);
                        }
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.hasWebUri()) {
                        if (sharePlayString.length() > 0) {
                            sharePlayString += " ";
                        }
                        sharePlayString += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the activity's current item is used.
                    sharePlayString = getNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to string around the default title.
                if (sharePlayString.length() == 0) {
                    sharePlayString = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharePlayString);
                startActivity(intent);
                result = true;
                break;
            default:
                break;
        }
        // The superclass is asked only when this method did not handle the item.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Result of a storage-write request: codes 1 to 3 set the pending track as ringtone,
     * notification or alarm sound when granted; an empty grant array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared for every result, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expands the refresh item's action view; when the menu has not been built yet the request is
     * remembered in progressPending and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not start
     * the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
     * JSON file afterwards; the answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.music.newpunjabisongs.Audio497220.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio497220_PlaylistManager.class);
        // An empty playlist carrying the name, expand mode, saved modes and owner class is set on
        // the manager before the request starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio497220/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio497220_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio497220_track_files);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio497220_track_titles);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio497220_track_descriptions);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio497220_track_types);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio497220_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum accepted age in
     * milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.music.newpunjabisongs.Audio497220.PlaylistManager.action.LOAD",
                null, this, Audio497220_PlaylistManager.class);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", "Audio497220_playlist.json");
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before the superclass builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the stored title and the refresh flags under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Written even when null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the key is not written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // if the activity becomes visible after backgrounding, reload the playlist
    @Override
    protected void onRestart() {
        // When an expandable list becomes visible again, an expanded but unsaved list is expanded
        // again, a saved one is reloaded with a one-day maximum age, and other statuses start
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio497220_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reads the player type, binds the audio service once, registers the three broadcast
     * receivers, and refreshes the controls; until the service connects that refresh shows the
     * no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a second bind from starting while the first connection is still
        // pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // connect to the audio service
            Intent intent = new Intent("com.music.newpunjabisongs.audio.action.START", null, this, AudioService.class);
            // The START action with player type 0 is used only for binding, not to begin playback.
            intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // register for state change broadcasts
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null, so it is never
            // registered twice between onStart and onStop.
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.broadcast.STATE_CHANGED");
            filter.addAction("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.music.newpunjabisongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.music.newpunjabisongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.music.newpunjabisongs.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.Audio497220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.music.newpunjabisongs.Audio497220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.music.newpunjabisongs.Audio497220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.music.newpunjabisongs.Audio497220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.music.newpunjabisongs.Audio497220.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // check the state of the audio service
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio497220_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync pass is cancelled and dropped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Every receiver is unregistered and nulled, matching the registration checks in onStart.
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

        // release references to UI items
        titleView = null;
        // The views are looked up again later, since the next onStart may follow a new layout.
        progressBar = null;
        // The spinner is collapsed and any deferred spinner request dropped.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the music control buttons: play, pause, stop, previous, next, and the shuffle and
     * repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this activity's playlist to the service first, so the track index
                // sent with the intent refers to this list; with no playlist index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio497220.this, audioService.getClass());
                int trackOffset = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", trackOffset);
                intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service whenever its reference exists.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, Audio497220.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio497220.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service holds this list, previous and next are sent to it; otherwise only
            // the activity's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, Audio497220.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // no playlist
                String str = getString(R.string.error_no_playlist);
                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, Audio497220.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The MANUAL reason marks this advance as a user action.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // no playlist
                String str = getString(R.string.error_no_playlist);
                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between sequential and shuffle and shows a toast naming
        // the new mode.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
        // each step.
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
