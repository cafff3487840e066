/*
 * Drives an audio playlist screen. It shows the tracks in a RecyclerView and sends play, pause,
 * stop, previous and next requests to a bound AudioService. It mirrors that service's state from
 * local broadcasts into the seek bar, time labels, title and play/pause buttons. Playlists are
 * loaded, expanded from resource arrays or saved through Audio462582_PlaylistManager, whose
 * results come back as broadcasts. Repeat and shuffle modes persist in SharedPreferences. onStart
 * binds the service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters. Context-menu actions set a track as a sound, share it, show its info, or drive the
 * download cache.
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
import android.content.res.Resources;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import com.music.newpunjabisongs.CacheItem.CacheState;

/**
 * Takes three listener roles. onClick handles the player control buttons wired in onCreate.
 * onItemClick handles a tap on a playlist row. onCreateContextMenu builds the long-press menu for
 * a row. The row position passed to these callbacks indexes currentPlaylist directly.
 */
public class Audio462582 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with the service's live playback state. doInBackground returns a Boolean telling whether
     * any record was rewritten, and onPostExecute uses it to decide whether the list must redraw.
     * The activity field must be assigned before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning screen, read from the worker thread to reach currentPlaylist, audioService,
         * audioCacheService and recyclerView.
         */
        Audio462582 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any setter below rewrites a cache record, so one redraw
            // covers every change made in the pass.
            boolean changed = false;
            Playlist playlist = activity.currentPlaylist;
            if (playlist != null && activity.audioCacheService != null) {
                // Despite the local name, the flag is whether caching is enabled. When it is
                // false, no file counts as present, so every downloaded flag gets cleared below.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownload();
                // With a bound service, the loop also aligns PLAYING/STREAMING/PAUSED records with
                // what the service is doing. Without one, only the file-existence checks in the
                // else branch run.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSameList(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item so that matches() never pairs it with an entry of this list.
                    AudioItem ae = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int num = activity.currentPlaylist.size();
                    // isCancelled() is tested on every iteration so that cancel(true) from onStop
                    // ends the pass between entries rather than after the whole list.
                    for (int i = 0; i < num && !isCancelled(); i++) {
                        AudioItem ae2 = activity.currentPlaylist.getItem(i);
                        if (ae2 != null) {
                            String uri = ae2.uri;
                            boolean isCurrent = ae2.matches(ae);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem ce = activity.audioCacheService.getItem(uri);
                                // A record flagged downloaded whose file is missing, or whose
                                // cache is disabled, loses its downloaded flag. For example, a
                                // file deleted outside the app flips the flag to false on the next
                                // pass.
                                if (ce.downloaded) {
                                    boolean fileExists = false;
                                    if (storageAvailable && activity.isCachedFile(ce.fileName)) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record in state DOWNLOADED without the downloaded flag is
                                    // either promoted, when the file exists, or reset to NONE.
                                    // Both outcomes count as a change.
                                    if (ce.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageAvailable) {
                                            if (activity.isCachedFile(ce.fileName)) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheState state = ce.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (canDownload && state == CacheState.QUEUED) {
                                    if (ae2.isDownloadable() && !ae2.type.isLive()) {
                                        activity.audioCacheService.downloadFile(ae2.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused. In any other
                            // service state cacheState stays null and the record is left
                            // untouched.
                            if (samePlaylist && isCurrent) {
                                CacheState cacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheState.PAUSED;
                                }
                                if (cacheState != null) {
                                    activity.audioCacheService.setItemStatus(uri, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no playback state to mirror, so only the
                    // downloaded flag and the DOWNLOADED state are checked against the files.
                    int num = activity.currentPlaylist.size();
                    for (int i = 0; i < num && !isCancelled(); i++) {
                        AudioItem ae2 = activity.currentPlaylist.getItem(i);
                        if (ae2 != null) {
                            String uri = ae2.uri;
                            boolean isDownloaded = false;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem ce = activity.audioCacheService.getItem(uri);
                                if (ce.downloaded) {
                                    if (storageAvailable && activity.isCachedFile(ce.fileName)) {
                                        isDownloaded = true;
                                    }
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (ce.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFile(ce.fileName)) {
                                        isDownloaded = true;
                                    }
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean produced by doInBackground is unboxed here, and the list redraws only if
            // the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless this
     * screen's playlist is the one the service holds, so a service playing another list cannot
     * move this screen's seek bar or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.music.newpunjabisongs.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf accepts nothing else.
                String stateName = intent.getStringExtra("com.music.newpunjabisongs.extra.STATE");
                intent.getIntExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // On Stopped the progress and controls reset and the blink stops. The title is
                // blanked unless it already shows the no-track text, which keeps that placeholder
                // visible.
                case Stopped:
                    resetProgress();
                    updatePlayControls(false);
                    stopBlink();
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                // On Preparing the title shows the service's now-playing text, the pause button
                // replaces play, and the position returns to 0:00 before the first position update
                // arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // On Paused the play button returns and the elapsed-time label starts blinking
                // through blinkRunnable.
                case Paused:
                    updatePlayControls(false);
                    pauseBlink();
                    break;
                // On Playing, updateSeekBar reloads the duration and position and starts the
                // one-second progressUpdater loop.
                case Playing:
                    updateSeekBar();
                    updatePlayControls(true);
                    stopBlink();
                    break;
                default:
                    break;
                }
                // Any state change may alter a row's indicator, so the whole list redraws.
                // recyclerView is assumed set, as onCreate assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.music.newpunjabisongs.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The position extra is in the same units as seekBar's max, which
                    // updateSeekBar sets from audioService.getDuration().
                    int pos = intent.getIntExtra("com.music.newpunjabisongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.music.newpunjabisongs.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by the no-track string. Non-empty text is blanked when
                // the service is Stopped and the title shows something other than no-track,
                // matching the Stopped branch above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.music.newpunjabisongs.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // nothing to update here
            } else if ("com.music.newpunjabisongs.broadcast.ERROR".equals(intentAction)) {
                // A missing message leaves the current title unchanged.
                String message = intent.getStringExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's load, expand, save and error broadcasts. The new playlist
     * itself is not in the intent. It is fetched from
     * Audio462582_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean samePlaylist = false;
            if ("com.music.newpunjabisongs.Audio462582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                if (audioService != null) {
                    // This comparison runs before currentPlaylist is replaced, so it asks whether
                    // the service was playing the old list. A service with no playlist counts as
                    // the same, so the new list is handed to it.
                    samePlaylist = audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(currentPlaylist);
                }
                // The modes are read before the swap, because getRepeatMode and getShuffleMode
                // fall back to currentPlaylist's values, and the loaded playlist's own values are
                // then overwritten with them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio462582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncPlaylist copies the service's current index and playback state onto the
                    // new list before the adapter shows it.
                    syncPlaylist(currentPlaylist);
                    refreshAdapter();
                    refreshModeIcons();
                    savePlaylist();
                    // samePlaylist can be true only when audioService was non-null above, so the
                    // dereference here holds.
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = (0);
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isCurrentPlaylistActive())) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            pauseBlink();
                        }
                    }
                }
            } else if ("com.music.newpunjabisongs.Audio462582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist could be used, so the list is rebuilt from the bundled
                // resource arrays instead.
                launchPlaylistExpand();
            } else if ("com.music.newpunjabisongs.Audio462582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same swap as PLAYLIST_LOADED, without savePlaylist, because launchPlaylistExpand
                // asks the manager to save after expanding.
                if (audioService != null) {
                    samePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(currentPlaylist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio462582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshAdapter();
                    refreshModeIcons();
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = (0);
                    }
                }
                // Expanding has finished, so the refresh action's progress view started by
                // showRefreshItem is collapsed.
                hideRefreshItem();
            } else if ("com.music.newpunjabisongs.Audio462582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // nothing to do once the playlist is saved
            } else if ("com.music.newpunjabisongs.Audio462582.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be an exact PlaylistStatus constant name. Only
                    // ERROR_EXPANDING has a UI effect, which is stopping the refresh progress
                    // view.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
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
            String ringtoneIntentAction = intent.getAction();
            if (!"com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET".equals(ringtoneIntentAction)) {
                "com.music.newpunjabisongs.SetRingtoneService.ERROR".equals(ringtoneIntentAction);
            }
        }
    }

    /**
     * Name of the playlist file used by every load, expand and save request sent to the playlist
     * manager.
     */
    private static final String PLAYLIST_FILENAME = "Audio462582_playlist.json";
    /**
     * Passed to audioCacheService.setCurrentFile when the cache service connects.
     */
    private static final String CACHE_XML_FILENAME = "audio_cache.dat";
    /**
     * Passed to audioCacheService.preload right after setCurrentFile.
     */
    private static final String CACHE_JSON_FILENAME = "Audio462582_cache.dat";

    private static boolean firstLaunch = true;
    private boolean showShareMenu = true;
    /**
     * Shared helper used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * True when the track resource arrays describe an expandable playlist. It decides between
     * loading a saved file and building the list directly in onCreate, and it gates savePlaylist
     * in onStop and the reload in onRestart. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * View inflated for the track-info dialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, restored after rotation and reset to 0 for
     * each newly shown dialog.
     */
    int trackInfoScrollY;

    /**
     * Dialog ids used with showDialog/removeDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Track-info texts written by applyTrackInfo, rendered in onPrepareDialog, and saved in
     * onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog works and is
     * saved as a parcelable so the lookup restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. It is cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Volatile so a write from a worker thread is seen on the UI thread. isNewStatus skips a
     * remote lookup for a live item whose uri equals this value.
     */
    volatile String lastBadHtml;

    /**
     * Views are looked up lazily and cached. onStop and playTrack null some of them so the next
     * use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is compared with the no-track string to decide whether
     * a new title may replace it, and it is saved in the instance state.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist currentPlaylist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound is true between onServiceConnected and unbind. bindRequested stops onStart from
     * binding twice while a bind is still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioCacheApi cacheApi;
    private int toolbarColor;
    /**
     * Gates the ringtone, notification, alarm and share entries in the context menu and in
     * onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * One Toast reused by showToast so that rapid messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Sound request (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * dialog or the write-settings screen. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * Visibility the blink tick applies next to the elapsed-time label. It flips on every tick.
     */
    private boolean blinkOn = false;

    /**
     * When true and the service connects or the adapter refreshes, track 0 starts playing.
     * onCreate clears it.
     */
    private boolean refreshPending;
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1. It is consumed once, by whichever of
     * onServiceConnected or refreshAdapter sees it first with a service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and can touch dialogs.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds the share text for a track. For title "Song", album "Al", artist "Ar" and year "Yr",
     * it yields "Song (Al, Ar, Yr)". With only artist and year it yields "Song (Ar, Yr)". A web
     * uri is appended after a space. A track with no title uses its uri alone, and a null item
     * gives an empty name. The result is wrapped in the listening_to format string.
     */
    private String buildListeningText(AudioItem ae) {
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        String trackName = "";
        if (ae != null) {
            trackName = ae.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                String album = ae.album;
                String artist = ae.artist;
                String year = ae.year;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                // The bracket opens only if at least one of album, artist or year is present, so a
                // bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackName += artist;
                            if (hasYear) {
                                trackName += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackName += year;
                            }
                        }
                    }
                    trackName += ")";
                }
                if (ae.hasWebUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += ae.uri;
                }
            } else {
                // Titleless items skip the metadata and the web-uri rule and show the raw uri, or
                // nothing if the uri is empty.
                trackName = "";
                String fileName = ae.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    trackName += ae.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Runs when the AudioService bind completes. It reconciles which object holds the playlist,
     * then fires any pending autoplay. The seek bar is refreshed first so the controls reflect the
     * service at once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of the binder's serviceRef, and every later use checks
            // audioService for null.
            audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
            serviceBound = true;

            updateSeekBar();
            if ((audioService != null) && (isCurrentPlaylistActive())) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    pauseBlink();
                }
            }
            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already plays a list equal to ours, its object replaces
                    // currentPlaylist so both sides share one cursor. If the service has no or an
                    // empty list, ours is handed to it. A different non-empty list is left alone.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (currentPlaylist.isSameList(servicePlaylist)) {
                            currentPlaylist = servicePlaylist;
                            audioService.resumePosition = 0;
                            // Auto-resume is switched off and the resume position zeroed whenever
                            // this screen attaches a playlist, so the service does not jump back
                            // into an old position by itself.
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = (0);
                        audioService.setAutoResume(false);
                    }
                    // An explicit autoplay index from the launching intent wins over
                    // refreshPending, and both are cleared so neither fires again on a later bind.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            refreshModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. setCurrentFile is given the cache file name before preload
     * reads the other file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_XML_FILENAME);
            audioCacheService.preload(CACHE_JSON_FILENAME);
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheApi is cleared on disconnect, while audioCacheService keeps its last reference.
            cacheApi = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the elapsed-time label and then flips blinkOn, so successive
        // ticks alternate. No tick does anything before the label has been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Resource id of the fallback share title. -1 until onCreate asks DefaultTitleProvider for it.
     */
    int defaultTitleId = -1;

    /**
     * Moves the seek bar once a second while the service plays. It posts itself again after 1000
     * ms only if isPlaying() is still true, so pausing or stopping ends the loop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            String text;
            if (pos != -1) {
                seekBar.setProgress(pos);
                text = TimeFormatter.format(pos);
                setCurrentTimeText(text);
            } else {
                seekBar.setProgress(pos);
                text = "0:00";
                setCurrentTimeText(text);
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Entry point for setting a row as a sound once write-settings is allowed. The pending fields
     * are stored first so the rationale dialog and onRequestPermissionsResult can finish the job.
     * If storage permission is already granted, setAsSound runs at once and the pending state is
     * cleared.
     */
    private void requestSoundPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the confirmation dialog explains the need first.
            // OK triggers the real request, while Cancel or back clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses pendingRequestCode, stored on entry, so the
                                // result arrives in onRequestPermissionsResult under the same code
                                // 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio462582.this,
                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Request codes map 1 to ringtone, 2 to notification and 3 to alarm. Any other code
            // does nothing but still clears the pending state.
            int soundType = 0;
            switch (requestCode) {
            case 1:
                soundType = RingtoneManager.TYPE_RINGTONE;
                setAsSound(index, soundType);
                break;
            case 2:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                setAsSound(index, soundType);
                break;
            case 3:
                soundType = RingtoneManager.TYPE_ALARM;
                setAsSound(index, soundType);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file and passes how old, in
     * milliseconds, the file may be. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * broadcasts for this manager.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.music.newpunjabisongs.Audio462582.PlaylistManager.action.LOAD", null, Audio462582.this,
            Audio462582_PlaylistManager.class);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Prepares the dialog texts. A null info, or the shared TrackInfo2.empty() instance (checked
     * by identity), gives only the item's title and description. Otherwise a stream title is
     * appended after two line separators, and the second block lists online status, listener
     * counts, peak, max and bitrate on separate lines. Artist, album and year are always left
     * empty.
     */
    private void applyTrackInfo(AudioItem ae, TrackInfo2 info) {
        if ((info == null) || (info == TrackInfo2.empty())) {
            trackInfoTitle = ae.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = ae.description;
        } else {
            String newLine = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = ae.title + newLine + newLine + info.getStreamTitle();
            } else {
                trackInfoTitle = ae.title;
            }
            trackInfoDescription = ae.description;
            // A non-zero status selects the online text, and zero selects offline.
            int statusResId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            trackInfoShoutcast =
                    getString(statusResId) + newLine + getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
        }
    }

    /**
     * Called when an info lookup completes. The task and pending item are cleared at once so a
     * later cancel has nothing to stop. The dialog switch is posted to the handler, so the
     * progress dialog is removed before the info dialog shows with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem ae, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    applyTrackInfo(ae, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    String data = ae.uri;
                    boolean newStatus = isNewStatus(data);
                }
            });
        }
    }

    /**
     * Applies the shuffle state to its button. SHUFFLE only retints with primaryColor. Other modes
     * also reset the drawable and use the dimmer secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the screen's and the service's playlists, updates the icon,
     * persists the mode and shows an optional toast. The service list is reshuffled only when its
     * order differs from currentPlaylist, which keeps the two orders in step when both refer to
     * the same data.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((currentPlaylist == null) || (!servicePlaylist.hasSameOrder(currentPlaylist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE as the enum name, which loadShuffleMode later parses with
        // valueOf. commit writes synchronously before the toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain icon with secondaryColor, ONE_TRACK the
     * repeat-one icon with primaryColor, and ALL_TRACKS the plain icon with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Gives the mode to the service through setRepeatMode and to the local playlist field, then
     * updates the icon and persists it under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, so callers tell them apart by the which argument.
     * The cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play or pause. Playing counts only when this screen's playlist is the
     * service's, so a service busy with another list still shows the play button here.
     */
    private void updatePlayControls(boolean playing) {
        boolean playbackActive = (playing && isCurrentPlaylistActive());
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (playbackActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (playbackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file that
     * getFilePath resolves for it exists. A null or empty name is treated as not cached.
     */
    private boolean isCachedFile(String path) {
        boolean fileExists = false;
        if (audioCacheService != null) {
            if (path != null) {
                if (path.length() > 0) {
                    String cachePath = audioCacheService.getFilePath(path);
                    File cacheFile = new File(cachePath);
                    if (cacheFile.exists()) {
                        fileExists = true;
                    }
                }
            }
        }
        return fileExists;
    }

    /**
     * True for a non-null uri different from lastBadHtml. While lastBadHtml is null, any non-null
     * uri counts as new.
     */
    private boolean isNewStatus(String sA) {
        boolean b = (sA != null) && (!sA.equals(lastBadHtml));
        return b;
    }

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
     * Stores the pending request, then asks the user to open the system screen that grants
     * write-settings to this package. It is started with request code 50, which onActivityResult
     * watches to continue.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.music.newpunjabisongs"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Aligns a playlist with the service before handing it over. If the service holds a different
     * list, the method returns without touching the service. Otherwise the service's current index
     * is checked against its current item. If they disagree, the item is searched in the playlist
     * by value and then by uri. For example, when the service is on index 3 but its item sits at
     * index 5 here, the cursor moves to 5.
     */
    private void syncPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The comparison is against currentPlaylist, not the argument. Callers pass
                // currentPlaylist, so the two are the same object.
                if (!servicePlaylist.sameAs(currentPlaylist)) {
                    if (!servicePlaylist.isSameList(playlist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceTrackIndex == -1) ||
                        (AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceTrackIndex = playlist.indexOf(serviceItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(serviceTrackIndex)) {
                        playlist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The playback state is copied even when the lists already matched, so row
                // indicators reflect the service.
                playlist.playbackState = (audioService.getPlaybackState());
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = (0);
        }
    }

    /**
     * Builds the event name "audio_event" from its two parts.
     */
    private static String getEventName() {
        String packageName = "Audio";
        String prefix = packageName.toLowerCase();
        packageName = "_event";
        return prefix + packageName;
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Colours the control bar. With -1 the primary colour comes from the toolbar theme's primary
     * text colour, and if no toolbar theme resolves, primaryColor keeps its current value.
     * secondaryColor starts equal to primary and is derived from it when the theme attribute
     * exists. Main controls and labels take primary, shuffle and repeat take secondary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeColor));
                primaryColor = (color);
            }
        } else {
            primaryColor = (color);
        }
        secondaryColor = (primaryColor);
        int themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeColor != 0) {
            secondaryColor = (ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeColor), primaryColor));
        }
        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Validates before delegating to SetRingtoneService, in this order: external storage mounted,
     * playlist present, valid index, item not a live stream, and a ringtone only on a phone. Each
     * failure shows a long toast. soundType must be a RingtoneManager ringtone, notification or
     * alarm constant, because getSoundName throws for anything else.
     */
    private void setAsSound(int position, int soundType) {
        boolean externalStorageAvailable = isExternalStorageMounted();
        if (externalStorageAvailable) {
            if (currentPlaylist != null) {
                AudioItem ae = null;
                if (currentPlaylist.isValidIndex(position)) {
                    ae = currentPlaylist.getItem(position);
                }
                if (ae != null) {
                    if (ae.type.isLive()) {
                        String typeName = getSoundName(soundType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Audio462582.this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!isPhoneDevice()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio462582.this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The playlist folder goes along with the item so the service can find
                    // asset-relative files.
                    String folder = currentPlaylist.folder;
                    Intent intent = new Intent(Audio462582.this, SetRingtoneService.class);
                    intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_ITEM", ae);
                    intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_FOLDER", folder);
                    intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio462582.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio462582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundName(soundType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audio462582.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a row. The playlist cursor moves first, then the adapter's item at the same position
     * is used as the null check. recyclerView must exist. The service receives this playlist with
     * resume disabled and a play action carrying TRACK_INDEX. If it is not bound yet, a bind is
     * requested so the UI can follow it.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ae = null;
        if (adapter != null) {
            ae = (AudioItem) adapter.getItem(position);
        }
        if ((ae != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.resumePosition = (0);
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio462582.this, audioService.getClass());
            startIntent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Nulled so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        int resId;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager service. A named placeholder
     * playlist with the current modes and this class as owner is published through
     * setCurrentPlaylist before the service starts. The resource array ids travel as extras with
     * SAVE_AFTER_EXPANDING. The refresh progress view runs until an EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    private void launchPlaylistExpand() {
        Intent expandIntent = new Intent("com.music.newpunjabisongs.Audio462582.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio462582_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio462582/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio462582_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio462582_track_files);
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio462582_track_titles);
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio462582_track_descriptions);
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio462582_track_types);
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Shows currentPlaylist. The adapter is created once, and later calls just swap its playlist.
     * The scroll position is then restored. With a service present, an autoplay index or
     * refreshPending starts playback only if the service is stopped, or paused on another list. It
     * is a || (b && c), so a service paused on this same list is left alone.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                Audio462582.this, currentPlaylist, R.layout.audio_list_row_audio462582));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListIndex();

        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches =
                        currentPlaylist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused()) && (!playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (refreshPending) {
                    boolean playlistMatches =
                            currentPlaylist.isSameList(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused()) && (!playlistMatches)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so refreshPending need not be cleared.
                    return;
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is distinct from
     * getPreferences, which holds this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.music.newpunjabisongs.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio462582_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Resolves the repeat mode. Because loadRepeatMode supplies OFF as the default whenever
     * preferences exist, the playlist and service fallbacks apply only if no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same resolution as getRepeatMode with SEQUENTIAL as the default. The stored name must match
     * a ShuffleMode constant for valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            String name = prefs.getString("REPEAT_MODE", defValue);
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = prefs.getString("PLAYLIST_MODE", defValue);
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListIndex. It falls back to the top (0) when nothing was
     * saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION). When a
     * playlist exists, its playback state name and current index are saved as well.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar and elapsed label back to the start and looks the seek bar up if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The guard used throughout the screen. It holds only when the service is bound and holds a
     * list that isSameList considers equal to this screen's playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null) &&
                (currentPlaylist != null) &&
                (currentPlaylist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Write-settings needs a runtime grant only from Android M on. Older versions always report
     * true.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = android.provider.Settings.System.canWrite(Audio462582.this);
        }
        return writeSettings;
    }

    /**
     * Treated as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager still counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return result;
    }

    /**
     * Expands the refresh item's action view, or defers the request through startProgressWhenReady
     * until onCreateOptionsMenu supplies the item.
     */
    private void showRefreshItem() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh progress and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-syncs all controls with the service. The seek bar is looked up every time because onStop
     * clears it. If the playlist is active, the bar is enabled, its max set to the duration, the
     * position and total time shown, and the progress loop started when playing. Otherwise every
     * control resets and the title shows no-track. recyclerView must exist for the final redraw.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistActive())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title is set yet or it
                    // shows the no-track placeholder, so an error message set by a broadcast stays
                    // visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String text;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every call, replacing the previous one. Only user
                // drags seek, and only when this playlist is active. The time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                String text = TimeFormatter.format(progress);
                                setCurrentTimeText(text);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes currentPlaylist to the manager before starting the save request, so the service
     * saves this list under PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.music.newpunjabisongs.Audio462582.PlaylistManager.action.SAVE", null, Audio462582.this,
            Audio462582_PlaylistManager.class);
        intent.putExtra("com.music.newpunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio462582_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void refreshModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops the blink and forces the elapsed label visible so it cannot stay hidden after a half
     * cycle. It is skipped until the label has been looked up.
     */
    private void stopBlink() {
        if (blinkRunnable != null) {
            if (currentTimeView != null) {
                blinkRunnable.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void pauseBlink() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the long-press menu for a row. Each item's id is the row position and its group id
     * names the action: 6 track info, 1 ringtone (only on a phone), 2 notification, 3 alarm, 4
     * share. onContextItemSelected switches on these groups. An invalid position or a missing
     * playlist adds nothing.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        String title;
        if (currentPlaylist != null) {
            if (!currentPlaylist.isValidIndex(position)) {
                return;
            }
            AudioItem ae = currentPlaylist.getItem(position);
            if (ae != null) {
                title = ae.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                title = getString(R.string.audio_context_menu_title);
                menu.setHeaderTitle(title);
            }
            if (allowRingtone && (isPhoneDevice())) {
                String option = getString(R.string.audio_context_menu_ringtone);
                menu.add(1, position, Menu.NONE, option);
            }
            if (allowNotification) {
                String option = getString(R.string.audio_context_menu_notification_sound);
                menu.add(2, position, Menu.NONE, option);
            }
            if (allowAlarm) {
                String option = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(3, position, Menu.NONE, option);
            }
            if (allowShare) {
                String option = getString(R.string.audio_context_menu_share);
                menu.add(4, position, Menu.NONE, option);
            }
        }
    }

    /**
     * Negative indices come from rows without a valid position and are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant now holds, the stored
     * sound request continues to the storage-permission step. Otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean writeEnabled = canWriteSettings();
            if (writeEnabled) {
                if ((pendingRequestCode != -1) &&
                    (pendingIndex != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands currentPlaylist to the service and starts its current
     * index, or 0 without a playlist. Previous and next go to the service only when this list is
     * active. Otherwise they move the local cursor and redraw the list, with a toast when there is
     * no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        Audio462582.this, audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio462582.this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio462582.this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio462582.this,
                        audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio462582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio462582.this,
                        audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio462582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(currentShuffleMode, message);
                } else {
                    currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(currentShuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Dispatches a context item. The item id is the row index, and -1 falls through to super.
     * Groups 1 to 3 first ensure write-settings, then storage permission, then set the sound. 4
     * shares, 6 opens track info, 11 downloads and then plays, 12 downloads, 13 cancels a
     * download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds or resets, 19 deletes. Unknown
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        Intent intent = null;
        if (index != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                if (allowRingtone) {
                    boolean writeEnabled = canWriteSettings();
                    if (writeEnabled) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (allowNotification) {
                    boolean writeEnabled = canWriteSettings();
                    if (writeEnabled) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (allowAlarm) {
                    boolean writeEnabled = canWriteSettings();
                    if (writeEnabled) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (allowShare) {
                    String shareText = "";
                    int msgId = -1;
                    if (currentPlaylist != null) {
                        AudioItem ae = currentPlaylist.getItem(index);
                        if (ae != null) {
                            shareText = buildListeningText(ae);
                            // An empty listening text falls back to the default title resolved in
                            // onCreate.
                            if (shareText.length() == 0) {
                                String defaultTitle = DefaultTitleProvider.getTitle(this, defaultTitleId);
                                shareText = getString(R.string.listening_to, defaultTitle);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            msgId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msgId = R.string.error_no_playlist;
                    }
                    if (msgId != -1) {
                        Toast.makeText(Audio462582.this, msgId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem ae = currentPlaylist.getItem(index);
                    if (ae != null) {
                        // Storing the item before showDialog matters because onPrepareDialog reads
                        // pendingItem to choose the lookup.
                        pendingItem = ae;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem ae = currentPlaylist.getItem(index);
                    if (ae != null && ae.isDownloadable() && !ae.type.isLive()) {
                        // Two separate codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, so neither overwrites the other.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = ae.title;
                        Intent playIntent = new Intent("com.music.newpunjabisongs.audio.action.PLAY", null,
                            Audio462582.this, AudioService.class);
                        playIntent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio462582_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.music.newpunjabisongs.extra.TITLE", title);
                        }
                        // The play intent carries the playlist id, manager prefix, optional title
                        // and a PendingIntent that reloads the playlist file. It is handed to the
                        // cache download as its autoplay intent, either directly to the bound
                        // cache service or through a DOWNLOAD start intent.
                        Intent loadIntent = Audio462582_PlaylistManager.createLoadIntent(Audio462582.this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio462582.this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(Audio462582.this, requestCode,
                            playIntent, 0);
                        if (pendingPlayIntent != null) {
                            String uri = ae.uri;
                            if (audioCacheService != null) {
                                audioCacheService.download(uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", uri);
                                downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio462582.this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if ((currentPlaylist != null)) {
                    AudioItem ae = currentPlaylist.getItem(index);
                    if (ae != null) {
                        String uri = ae.uri;
                        if (ae.isDownloadable() && !ae.type.isLive()) {
                            Intent downloadIntent;
                            // Without a bound cache service, the download is requested by intent
                            // with AUTOPLAY false.
                            if ((audioCacheService == null)) {
                                downloadIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", uri);
                                downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(uri);
                            }
                        }
                    }
                }
                break;
            case 13:
                if ((currentPlaylist != null) && (audioCacheService != null)) {
                    AudioItem ae = currentPlaylist.getItem(index);
                    if (ae != null) {
                        audioCacheService.cancelDownload(ae.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean playlistMatches =
                            currentPlaylist.isSameList(audioService.getPlaylist());
                    if (playlistMatches) {
                        // Pause (16) and stop (17) act only when the row is the current track of
                        // the list the service plays. Resume is disabled first.
                        boolean playing = currentPlaylist.isCurrentIndex(index);
                        if (playing) {
                            audioService.resumePosition = (0);
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                Audio462582.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean playlistMatches =
                        currentPlaylist.isSameList(audioService.getPlaylist());
                    if (playlistMatches) {
                        boolean playing = currentPlaylist.isCurrentIndex(index);
                        if (playing) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                Audio462582.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                // When the row is the playing track, the service seeks to 0 and resume is
                // disabled. In either case the cached size is zeroed if the cache service is
                // bound. The list redraws only if something was reset.
                boolean reset = false;
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean playlistMatches = currentPlaylist.isSameList(audioService.getPlaylist());
                    if (playlistMatches && currentPlaylist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUri(index), 0);
                        }
                        reset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUri(index), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if ((currentPlaylist != null)) {
                    AudioItem ae = currentPlaylist.getItem(index);
                    if (ae != null) {
                        String uri = ae.uri;
                        Intent deleteIntent;
                        if (audioCacheService == null) {
                            // Without a bound cache service, deletion goes through a DELETE start
                            // intent carrying the uri.
                            deleteIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownload(uri);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen in order: inflate the control bar into its stub, wire the buttons, build
     * the RecyclerView, restore saved dialog and flag state, read the autoplay extra, then choose
     * the playlist source and finally apply colours. The stopButton variable is reused for the
     * previous, next, shuffle and repeat buttons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio462582_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id rather than taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.next);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitleProvider.getDefaultTitleId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The saved-state keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file, otherwise
        // the list is built synchronously from the resource arrays. If a load or expand is already
        // running, its broadcast will supply the list. On a fresh start only the flags are
        // computed, and the progress view shows while expanding.
        if (!Audio462582_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio462582.this, R.array.Audio462582_track_types,
                R.array.Audio462582_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms. It is passed as 0 while a track-info dialog
                // is being restored.
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio462582/playlist_3";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio462582_track_files,
                    R.array.Audio462582_track_titles, R.array.Audio462582_track_descriptions,
                    R.array.Audio462582_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                currentPlaylist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio462582.this, R.array.Audio462582_track_types,
                    R.array.Audio462582_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio462582_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
        // The display rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo,
     * so a recreated screen does not show it again. The progress dialog's cancel stops the running
     * lookup, clears pendingItem and removes itself so it is rebuilt fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_DIALOG: {
            trackInfoView = LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
            dialog = builder.create();
            break;
        }
        case PROGRESS_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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
        // The refresh item is kept only when needRefreshAction is set, and a progress request
        // deferred before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * Cancels any running info lookup and drops references so late callbacks find nothing to
     * update.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices apply only when a playlist exists. Stop,
     * goto-current, share and refresh are always marked handled. Anything left unhandled goes to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.repeat_mode_off:
            if (currentPlaylist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio462582.this,
                    audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
            } else {
                Toast.makeText(Audio462582.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        // The share text prefers the service's now-playing text plus a web uri when the service
        // has a track. It then uses the playlist's current item through buildListeningText, and
        // finally the default title.
        case R.id.share:
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem ae = audioService.getCurrentItem();
                if (ae != null) {
                    if (ae.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += ae.uri;
                    }
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                AudioItem ae = currentPlaylist.getCurrentItem();
                shareText = buildListeningText(ae);
            }
            if (shareText.length() == 0) {
                String defaultTitle = DefaultTitleProvider.getTitle(this, defaultTitleId);
                shareText = getString(R.string.listening_to, defaultTitle);
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before re-expanding so the rebuilt list can return to
            // it.
            saveListIndex();
            launchPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        default:
            break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position every time the screen leaves the foreground.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * PROGRESS_DIALOG starts the lookup for pendingItem. Live items use RemoteInfoTask unless
     * their uri equals lastBadHtml, in which case empty info is shown. Asset items use
     * AssetInfoTask on the folder-prefixed path, and other items use StreamInfoTask.
     * TRACK_INFO_DIALOG fills the view, showing each section only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case PROGRESS_DIALOG:
            final AudioItem ae = pendingItem;
            if (ae != null) {
                if (ae.type.isLive()) {
                    String data = ae.uri;
                    boolean newStatus = isNewStatus(data);
                    if (newStatus) {
                        pendingItem = ae;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio462582_TrackInfoItemCallback(this, ae));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(data);
                    } else {
                        showTrackInfo(ae, TrackInfo2.empty());
                    }
                    return;
                } else {
                    pendingItem = ae;
                    TrackInfoCallback responder = new Audio462582_TrackInfoDialogCallback(this, ae);
                    if (ae.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(responder);
                        trackInfoTask = assetTask;

                        String uri = ae.uri;
                        String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;

                        // A non-empty folder is prefixed with a slash. For folder "music" and uri
                        // "a.mp3" the asset path is "music/a.mp3".
                        if (folder != null) {
                            if (!"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                        }

                        try {
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(fd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio462582_TrackInfoRunnable(this, ae));
                            }
                            return;
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(responder);
                        trackInfoTask = streamTask;
                        streamTask.execute(ae.uri);
                    }
                    return;
                }
            }
            // Reached only when there was no pending item, for example after a cancel. The dialog
            // is closed with an "unable to get track info" toast.
            if (handler != null) {
                handler.post(new Audio462582_TrackInfoErrorRunnable(this));
            }
            break;
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String text;
                        // An empty title falls back to the track_has_no_title text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        tv.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = false;
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        hasArtist = true;
                    }
                    if (hasArtist) {
                        if (heading != null) {
                            heading.setVisibility(Button.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(Button.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(Button.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(Button.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(Button.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(Button.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = false;
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        hasAlbum = true;
                    }
                    if (hasAlbum) {
                        if (heading != null) {
                            heading.setVisibility(Button.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(Button.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(Button.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(Button.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(Button.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(Button.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = false;
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        hasYear = true;
                    }
                    if (hasYear) {
                        if (heading != null) {
                            heading.setVisibility(Button.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(Button.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(Button.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(Button.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(Button.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(Button.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = false;
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        hasShoutcast = true;
                    }
                    if (hasShoutcast) {
                        if (heading != null) {
                            heading.setVisibility(Button.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(Button.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(Button.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(Button.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(Button.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(Button.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = false;
                    if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                        hasDescription = true;
                    }
                    if (hasDescription) {
                        if (heading != null) {
                            heading.setVisibility(Button.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(Button.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(Button.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text. Otherwise there is nothing to scroll yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(Button.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(Button.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(Button.GONE);
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens. Repeat defaults to the off entry for any mode other than ONE_TRACK or
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleSubMenuItem = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleSubMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleSubMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatMenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatMenuId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatMenuItem2 = repeatMenu.findItem(repeatMenuId);
                if (repeatMenuItem2 != null) {
                    repeatMenuItem2.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1 to 3 are the storage requests from requestSoundPermission. A grant sets the stored
     * row as the matching sound, while a denial or empty result does nothing. The pending state is
     * cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * status. EXPANDED triggers a new expansion, and SAVED reloads the file with the same
     * 86,400,000 ms (24 hour) limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio462582_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAgeMillis = 1000 * 60 * 60 * 24;
                    loadPlaylistFile(maxAgeMillis);
                }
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
        // Marks a configuration-change recreation. onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is captured only while the info dialog is showing. Every key must
     * match what onCreate reads back, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService once per start, then registers each receiver only if it is not already
     * registered. onStop unregisters them and nulls the fields, so the next onStart registers
     * fresh ones. The seek bar is synced last.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.music.newpunjabisongs.audio.action.START", null,
                    Audio462582.this, AudioService.class);
                serviceIntent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.music.newpunjabisongs.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.music.newpunjabisongs.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.music.newpunjabisongs.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.music.newpunjabisongs.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter soundFilter = new IntentFilter("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET");
            soundFilter.addAction("com.music.newpunjabisongs.SetRingtoneService.ERROR");
            soundFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, soundFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter =
                new IntentFilter("com.music.newpunjabisongs.Audio462582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.music.newpunjabisongs.Audio462582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.music.newpunjabisongs.Audio462582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.music.newpunjabisongs.Audio462582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.music.newpunjabisongs.Audio462582.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache sync is cancelled, the service unbound, all three receivers
     * unregistered, cached views cleared and refresh progress hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio462582_PlaylistManager.isSavingOrExpanding(this)) {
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A baseColor of -1 leaves the control bar background as it is. The start colour is passed on
     * to applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int startColor) {
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout controlGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (controlGroup != null) {
                controlGroup.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(startColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] result = res.getStringArray(R.array.activity_000_classes);
        return result;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = activityHelper.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean result = true;
        return result;
    }
}
