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
 * Acts as the click listener of the transport buttons and as the adapter's item-click and
 * context-menu listener, so a tap on a row arrives at onItemClick and a long press at
 * onCreateContextMenu.
 */
public class Audio497236 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One checker instance shared by every instance of this activity; isParentReachable passes it
     * this activity and a fixed string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Starts at -1 and is replaced in onCreate with DefaultTitleProvider.getDefaultTitleId; both
     * share actions pass it to DefaultTitleProvider.getTitle to build their fallback text.
     */
    int themeColor = -1;
    /**
     * Set from onToolbarSwatchReady and painted as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Set in onCreate before any other method reads it; the adapter it holds is created by
     * refreshList on first use.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first visible row and to scroll to the current track.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again in updatePlaybackUi and set to null in onStop, so after a restart it refers
     * to the current view.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * sees it and expands the refresh item then, and the flag is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded.
     */
    private boolean refreshNeeded;
    /**
     * Whether the track resource arrays describe a playlist that the PlaylistManager must expand
     * rather than one built directly; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean configurationRetained;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service consumes it and
     * resets it to -1, so it acts at most once (refreshList plays it only when the service is
     * stopped or paused on another list).
     */
    private int autoPlayTrack = -1;

    /**
     * These three ids serve both as pendingPermissionType values and as the request codes of the
     * storage-permission request, so onRequestPermissionsResult can tell which kind of sound to
     * set from the code alone.
     */
    private static final int PERMISSION_REQUEST_ID_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ID_SET_ALARM_SOUND = 3;
    /**
     * Request code of the system write-settings screen opened by requestWriteSettingsPermission
     * and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * With pendingTrackIndex, carries the chosen sound type and row across the permission dialogs
     * and the settings screen; -1 means nothing is pending, and the accepting, declining and
     * cancelling paths reset both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The activity's playlist; it may be the very object the service plays (adopted in
     * onServiceConnected) or a separate object describing the same list, which is why comparisons
     * use isSameList rather than ==.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the service connects and cleared in onDestroy; each use checks it for null because
     * clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection; the context-menu cache actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;

    private AudioCacheApi cacheRequest;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBinding is raised before bindService and serviceBound when the connection arrives;
     * onStart binds only when both are false, so a bind still in flight is not repeated, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Feature switches for the context menu and the share action; each entry is added, and each
     * handler acts, only while its switch is true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareAction = true;

    /**
     * The three label views are looked up lazily by their setters and cached here; trackTitleView
     * is nulled in playTrack and onStop to force a fresh lookup.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Mirror of the text last put in the title label, kept even when the view is missing; the
     * receivers compare it with the no_track string to decide whether to overwrite it, and it is
     * saved across recreation.
     */
    private String statusText;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Both colors start with the same value and are set by applyThemeColors; activeColor tints the
     * transport controls and an enabled mode indicator, inactiveColor a disabled one.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Flipped on every blinker tick so the label alternates between shown and hidden.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the ones in showTrackInfo and onPrepareDialog, run on the UI thread where dialogs
     * may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Text for the five sections of the track info dialog, filled by setTrackInfo, drawn by
     * onPrepareDialog and saved in onSaveInstanceState so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's scroll view; read in onSaveInstanceState and
     * reapplied when the description section is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitleText;
    /**
     * Item whose info is being fetched; non-null while the progress dialog waits, and saved as a
     * Parcelable so a recreated activity still treats info as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URI for which isNewHtml returns false, so live-stream info for it is not fetched again;
     * volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be up; cleared by its OK button or by cancelling, and
     * saved so onCreate can pass a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it before every showing.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Runs when a bindService call from onStart or playTrack connects; it stores the service,
     * refreshes the player area and reconciles the activity's playlist with the service's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is this app's ServiceBinder and the service is read from its serviceRef;
            // the checks below allow for a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Draws the seek bar, times and buttons now that the service's state can be read.
            updatePlaybackUi();

            // A service already paused on this list gets the blinking time label, matching what
            // the Paused broadcast does.
            if ( audioService != null && isPlayingThisPlaylist() &&
                 audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                startTitleBlink();
            }

            if ( playlist != null && audioService != null ) {
                Playlist playlist = audioService.getPlaylist();
                // A service with no list takes the activity's; with the same list, the activity
                // takes the service's object so its current index and state match what is playing;
                // a service busy with another list is left alone.
                if ( playlist == null || playlist.size() == 0 ) {
                    audioService.setPlaylist(Audio497236.this.playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if ( Audio497236.this.playlist.isSameList(playlist) ) {
                    Audio497236.this.playlist = playlist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter is pointed at the adopted object so the rows draw from the same
                    // object the service updates.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A track requested by the launching intent wins over a pending refresh; both
                // flags are cleared so neither fires again from refreshList.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if ( refreshPending ) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The mode indicators are redrawn last, as the mode getters may fall back to the newly
            // set service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The cache service is told which file is current before it is asked to preload this
            // activity's own cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio497236_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    // Toggles the current-time label to make it blink while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if ( timeCurrentView != null ) {
                // Shows or hides according to the flag, then flips it, so two ticks give one full
                // hidden-and-shown cycle.
                if ( titleBlinkVisible ) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the player once per second; it reposts itself only while the service reports playing,
     * so the loop ends by itself on pause or stop, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            // Either missing reference ends the loop without reposting.
            if ( audioService == null ) return;

            if ( seekBar == null ) return;

            int position = audioService.getPosition();
            // A position of -1 means the player has none; the bar is given the same value and the
            // label shows 0:00.
            if ( position != -1 ) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }
            if ( audioService.isPlaying() ) {
                // Posted on the seek bar, so the next tick runs on the UI thread about a second
                // later.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Yields "audio_event" by lowercasing the type name and adding a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, redraws the
     * indicator, and stores the enum name under REPEAT_MODE, the key loadRepeatMode reads back
     * with valueOf. Menu items pass null, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if ( audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // The stored value outranks the playlist and the service in getRepeatMode, so it is what
        // later calls return.
        SharedPreferences sharedPrefs = getPrefs();
        if ( sharedPrefs != null ) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, shuffling where needed, then
     * redraws the indicator and stores the enum name under PLAYLIST_MODE for loadShuffleMode.
     * Switching to SEQUENTIAL only changes the mode fields; no list is reordered in this method.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {

        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist playlist2 = null;

        if ( audioService != null ) {
            playlist2 = audioService.getPlaylist();
        }

        if ( playlist2 != null ) {
            playlist2.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no activity list or hasSameOrder
            // reports that its order differs from the activity's list, so a list whose order
            // already matches is not shuffled a second time.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                 (playlist == null || !playlist2.hasSameOrder(playlist)) ) {
                playlist2.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPrefs = getPrefs();
        if ( sharedPrefs != null ) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    private String getNowPlayingText(AudioItem audioItem)
    {
        /*
        Build a string of the title, and if one of album or artist or year exists,
        those in parentheses.
        */
        String nowPlaying = "";
        if ( audioItem != null ) {
            String title = audioItem.title;
            if ( title != null && title.length() > 0 ) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album!=null && album.length()>0;
                boolean hasArtist = artist!=null && artist.length()>0;
                boolean hasYear = year!=null && year.length()>0;

                // Example: title T with album A and year Y but no artist gives "T (A, Y)"; with
                // only artist B it gives "T (B)"; with none of the three it stays "T".
                if ( hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    if ( hasAlbum ) {
                        title += album;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if ( hasArtist ) {
                            title += artist;
                            if ( hasYear ) {
                                title += ", " + year;
                            }
                        } else if ( hasYear ) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // For an item with a web URI, the URI follows the title after a space.
                nowPlaying = audioItem.hasWebUri() ?
                    (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if ( uri != null && uri.length() > 0 ) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // The result always goes through the listening_to format string, even when the name is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The stored preference is used first; loadShuffleMode gives SEQUENTIAL when nothing is
     * stored, so the playlist, the service and the final default are consulted only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order of sources as getShuffleMode: the stored preference (OFF when unset), then the
     * playlist, the service and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Only SHUFFLE tints the icon with activeColor and keeps whatever drawable is set; SEQUENTIAL
     * and any other value restore the plain shuffle drawable with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton indicator =
                    (ImageButton)findViewById(R.id.indicator_shuffle);
        // Returns quietly when the layout has no shuffle indicator.
        if ( indicator == null ) return;

        int color;

        switch ( shuffleMode ) {
        case SEQUENTIAL:
            indicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;
        case SHUFFLE:
            color = activeColor;
            break;
        default:
            indicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending tinted with
     * activeColor; OFF and any other value show the repeat icon with inactiveColor. The indicator
     * button in onClick cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        final ImageView indicator =
            (ImageView)findViewById(R.id.indicator_repeat);
        if ( indicator == null ) return;

        int color = inactiveColor;

        switch ( repeatMode ) {
        case ONE_TRACK:
            color = activeColor;
            indicator.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            break;
        case ALL_TRACKS:
            indicator.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = activeColor;
            break;
        case OFF:
        default:
            indicator.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Records the text in statusText before touching the view, so the value survives even when the
     * label cannot be found yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists and the index names an
     * item, then refuses live streams and, on a device without a phone, ringtones; each failure
     * shows a long toast. Only when all checks pass is SetRingtoneService started with the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, int ringtoneType)
    {
        if ( isExternalStorageMounted() ) {
            AudioItem audioItem = null;
            if ( playlist != null ) {
                if ( playlist.isValidIndex(index) ) {
                    audioItem = playlist.getItem(index);
                }
                if ( audioItem != null ) {
                    if ( audioItem.type.isLive() ) {
                        Toast
                            .makeText(
                                this,
                                getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                            .show();
                    } else if ( !hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast
                            .makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                            .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast
                        .makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast
                    .makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast
                .makeText(
                    this,
                    getString(
                        R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Second step of setting a sound. The type and row are stored first because the system dialog
     * answers later in onRequestPermissionsResult; when the permission is already held, the sound
     * is set at once and the pending pair is cleared.
     */
    private void requestStoragePermission(int requestId, final int trackIndex)
    {
        pendingPermissionType = requestId;
        pendingTrackIndex = trackIndex;

        // Without the permission, a rationale dialog comes first when the platform asks for one;
        // otherwise the system request is made directly.
        if ( ContextCompat.checkSelfPermission(
                this,Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                    this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The positive button reads pendingPermissionType rather than
                            // requestId, so that field must still hold the choice when the button
                            // is tapped; the negative button or a cancel drops the pending choice.
                            switch ( i ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio497236.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestId);
                }
        } else {
            // Maps the three request ids to RingtoneManager types; any other id sets nothing but
            // still clears the pending pair.
            switch(requestId) {
                case PERMISSION_REQUEST_ID_SET_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_ID_SET_NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ID_SET_ALARM_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if ( Build.VERSION.SDK_INT >= 23 ) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * First step of setting a sound when the app cannot write system settings: after an
     * explanation dialog, OK opens the system write-settings screen, and onActivityResult
     * continues with requestStoragePermission if the right was granted.
     */
    private void requestWriteSettingsPermission(int requestId, int trackIndex)
    {
        pendingPermissionType = requestId;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch ( i ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.music.newpunjabisongs"));
                        Audio497236.this.startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; a cancel goes
     * to cancelListener instead of the button listener.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Label for the toasts; any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int resId = 0;
        switch ( ringtoneType ) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Finds the label on first use and caches it; a missing view makes the call do nothing.
     */
    private void setTimeCurrent(String time)
    {
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTimeCurrent, for the total-duration label.
     */
    private void setTimeTotal(String time)
    {
        if ( timeTotalView == null ) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if ( timeTotalView != null ) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Starts the BlinkTimer whose runnable toggles the current-time label.
     */
    private void startTitleBlink()
    {
        if ( titleBlinker != null ) {
            titleBlinker.start();
        }
    }

    /**
     * Stops the blinker and forces the label visible, so a pause that ends mid-cycle does not
     * leave the time hidden; it acts only once the label has been looked up.
     */
    private void stopTitleBlink()
    {
        if ( titleBlinker != null && timeCurrentView != null ) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on Stopped: zeroes the bar and the time label, looking the bar up again if onStop
     * cleared it.
     */
    private void resetSeekBar()
    {
        if ( seekBar == null ) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Named preference file for the shuffle and repeat modes; the list position uses
     * getPreferences instead, a file private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(
            "com.music.newpunjabisongs.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing the caller's max
     * age; PlaylistManagerReceiver reacts to PLAYLIST_LOADED by showing the list and to
     * PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.music.newpunjabisongs.Audio497236.PlaylistManager.action.LOAD", null,
            this, Audio497236_PlaylistManager.class);
        intent.putExtra(
            "com.music.newpunjabisongs.PlaylistManager.extra.FILENAME",
            "Audio497236_playlist.json");
        intent.putExtra(
            "com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        startService(intent);
    }

    /**
     * Builds a playlist with no tracks added, carrying this activity's list name, automatic
     * expansion, the current modes and the owning class, hands it to the manager through its
     * static current-playlist slot, then starts the EXPAND action with the resource ids of the
     * track arrays. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.music.newpunjabisongs.Audio497236.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio497236_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio497236/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Stored before startService, as the intent itself carries only resource ids, a file name
        // and a flag, not the playlist.
        Audio497236_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio497236_track_files);
        intent.putExtra(
            "com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio497236_track_titles);
        intent.putExtra(
            "com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio497236_track_descriptions);
        intent.putExtra(
            "com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio497236_track_types);
        // Same file name that loadPlaylist and savePlaylist use.
        intent.putExtra(
            "com.music.newpunjabisongs.PlaylistManager.extra.FILENAME",
            "Audio497236_playlist.json");
        intent.putExtra(
            "com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, set before the SAVE
     * intent is started; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.music.newpunjabisongs.Audio497236.PlaylistManager.action.SAVE",
            null, this, Audio497236_PlaylistManager.class);
        intent.putExtra(
            "com.music.newpunjabisongs.PlaylistManager.extra.FILENAME",
            "Audio497236_playlist.json");
        Audio497236_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Binds the list view to the current playlist, creating the adapter on first use, scrolls back
     * to the saved row, and then handles a pending auto-play or refresh. A track is started only
     * when the service is stopped or paused on another list, so a running session, or a paused
     * session of this list, is not interrupted.
     */
    private void refreshList()
    {
        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio497236));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ( playlist != null && audioService != null ) {
            // Example: launched with AutoPlayTrack 4 while the service is stopped, row 4 plays;
            // while it plays another list nothing starts; in both cases autoPlayTrack becomes -1.
            if ( autoPlayTrack >= 0 ) {
                boolean isPlayingThisPlaylist = playlist.isSameList(audioService.getPlaylist());
                boolean start = audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingThisPlaylist);
                if ( start ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if ( !refreshPending ) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSameList(audioService.getPlaylist());
                boolean start = audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingThisPlaylist);
                if ( start ) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Marks the row current in the activity's list, hands the list to the service and sends the
     * play action with TRACK_INDEX. Nothing is sent unless the adapter yields an item for the
     * index and the service is connected.
     */
    private void playTrack(int index)
    {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next title update looks the label up again.
            trackTitleView = null;
            // If the connection is not live, the same intent is bound and the method returns;
            // onServiceConnected redraws the player area when it arrives.
            if ( !serviceBound ) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Stores, in this activity's own preference file, the first fully visible row (0 when none is
     * fully visible) plus the playlist's state and current index; restoreListPosition reads
     * listIndex back.
     */
    private void saveListPosition()
    {
        if ( layoutManager == null ) return;

        int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if ( firstVisibleItemIndex == RecyclerView.NO_POSITION ) {
            firstVisibleItemIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {

            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                edit.putInt("listIndex", firstVisibleItemIndex);
                if ( playlist != null ) {
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        int firstVisibleItemIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    /**
     * An unset value gives SEQUENTIAL; valueOf throws IllegalArgumentException if the stored text
     * is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = sharedPrefs != null ?
                Playlist.ShuffleMode.valueOf(
                    sharedPrefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        return shuffleMode;
    }

    /**
     * An unset value gives OFF; a stored text that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.RepeatMode repeatMode = sharedPrefs != null ?
                    Playlist.RepeatMode.valueOf(
                        sharedPrefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name())) :
                    null;
        return repeatMode;
    }

    /**
     * A device counts as having a phone unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; the result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType ( ) != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount reports a different state and fails
     * the test.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(Audio497236.this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when the service holds the same list as the activity, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Of the two buttons found, pause shows only when show is true and the service holds this
     * list, play in every other case, so the two never show together.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        boolean canShowPause = show && isPlayingThisPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( canShowPause ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( canShowPause ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-empty name whose path, resolved by the cache service, exists on disk;
     * false while the cache service is not bound.
     */
    private boolean cachedFileExists(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0 &&
               new File(audioCacheService.getFilePath(filename)).exists();
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track position.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has a list that is neither the activity's list object nor the same
            // list as the new one, the service keeps its own list and nothing is handed over.
            if ( servicePlaylist != null ) {
                Playlist.checkState();
                if ( !servicePlaylist.sameAs((Object)playlist) ) {
                    if ( !servicePlaylist.isSameList(newPlaylist) ) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item being played;
                    // otherwise the new list is searched for that item, by equality and then by
                    // URI. Example: the service's index is 2 but its playing track sits at row 5
                    // of the new list, so row 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 ||
                         !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, as it is about to replace
                // the service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, so a first load is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * False for null and for the URI held in lastBadHtml; any other string counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * With real info, the title gains the stream title after a blank line, and the stream section
     * lists five lines: online or offline (a non-zero status means online), current and unique
     * listeners, peak, maximum and bitrate. Without it only the item title is used and the stream
     * section is empty. Artist, album and year are cleared in both cases, so those dialog sections
     * stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcastText;
        // info is compared by reference with the shared empty instance, so only that exact object
        // counts as no info.
        if ( info != null && info != TrackInfo2.empty() ) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0 ?
                item.title + sep + sep + info.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(sep)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(sep)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(sep)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for a fetched result; it clears the task and pending item at once so a recreated
     * activity does not fetch again, and posts the dialog work to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so its next showing goes
                    // through onCreateDialog again.
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    // A new result starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Redraws the whole player area from the service. With the service holding this list, the bar
     * takes the duration as its maximum and the current position, the labels and title follow, the
     * progress loop starts if playing and a user drag seeks; otherwise the bar is disabled, both
     * times read 0:00, the title shows no_track, blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi()
    {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar == null ) return;

        if ( audioService != null && isPlayingThisPlaylist() ) {
            seekBar.setEnabled(true);
            if ( audioService.hasTrack() ) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing meaningful is shown, so an error message
                // or text set by a broadcast is not overwritten.
                if ( trackTitleView == null || statusText==null || statusText.equals(getString(R.string.no_track)) ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if ( audioService.isPlaying() ) {
                    // Starts the one-second progress loop, which stops itself when playback stops.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, so the progress loop's own setProgress calls do
                    // not feed back into seekTo.
                    if ( fromUser ) {
                        if (audioService != null) {
                            // When the service has moved to another list, the label still follows
                            // the thumb but the player is not moved.
                            if ( isPlayingThisPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button appears only while the service is actually playing.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this activity's list, so playback of another
     * list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            if ( "com.music.newpunjabisongs.broadcast.STATE_CHANGED".equals(action) ) {
                String strState = intent.getStringExtra("com.music.newpunjabisongs.extra.STATE");
                intent.getIntExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(strState);
                switch(newState) {
                // Preparing: show the new track's text, switch to the pause button, stop blinking
                // and zero the position while the track loads.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if ( seekBar != null ) {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");

                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // On stop, any track text is cleared, but the no_track text is left in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing: a full redraw, which also reads the new duration and restarts the
                // progress loop.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // Paused: the play button returns and the time label blinks until playback resumes
                // or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;
                default:
                    break;
                }

                // Every state change redraws the rows so any row showing the playback state is
                // refreshed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.music.newpunjabisongs.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {
                    int seekPosition = intent.getIntExtra("com.music.newpunjabisongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ( "com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlayingText = intent.getStringExtra("com.music.newpunjabisongs.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a text arriving while the service is stopped is
                // blanked when the label already shows something other than no_track.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ( audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ( !"com.music.newpunjabisongs.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.music.newpunjabisongs.broadcast.ERROR".equals(action) ) {
                String message = intent.getStringExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE");
                if ( message != null ) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( !"com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.music.newpunjabisongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the PlaylistManager results. A loaded or expanded list replaces the activity's
     * playlist with the stored shuffle and repeat modes applied, is offered to the service and
     * redrawn, and a loaded list is also saved again; NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.music.newpunjabisongs.Audio497236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // If the audio service has no playlist or is playing this one, it gets the new playlist.
                boolean isPlayingThisPlaylist = audioService != null && (
                    audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameList(playlist) );
                // The modes come from the stored preferences, so the user's choice replaces
                // whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pls = Audio497236_PlaylistManager.getCurrentPlaylist();
                if ( pls != null ) {
                    playlist = pls;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's current track position onto the new list before it is
                    // handed over.
                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // Uses the test taken before playlist was replaced, since after the swap the
                    // comparison would be against the new list.
                    if ( isPlayingThisPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Redraws now that both sides hold the new list, resuming the blink if the
                    // service is paused.
                    updatePlaybackUi();
                    if ( audioService != null && isPlayingThisPlaylist() &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        startTitleBlink();
                    }
                }
            } else if ( "com.music.newpunjabisongs.Audio497236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // A NOT_LOADED answer starts an expansion from the track resource arrays.
                expandPlaylist();
            } else if ( "com.music.newpunjabisongs.Audio497236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // If the audio service has no playlist or is playing this one, it gets the new playlist.
                boolean isPlayingThisPlaylist = audioService != null && (
                    audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameList(playlist) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pls = Audio497236_PlaylistManager.getCurrentPlaylist();
                if ( pls != null ) {
                    playlist = pls;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike the loaded branch there is no savePlaylist here; expandPlaylist
                    // already asked the manager to save after expanding.
                    if ( isPlayingThisPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when no list came back.
                hideRefreshAction();
            } else if ( !"com.music.newpunjabisongs.Audio497236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                        "com.music.newpunjabisongs.Audio497236.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra("com.music.newpunjabisongs.PlaylistManager.extra.STATUS");
                if ( statusString != null ) {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before the menu exists the item is null, so the request is remembered in progressRunning and
     * onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        boolean progressPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }

        progressRunning = progressPending;
    }

    /**
     * Also clears the remembered request so a later menu creation does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Handles the controls bar. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it holds this list, and otherwise move the activity's own
     * current index and redraw the rows; shuffle toggles, and repeat steps through its three modes
     * with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        Playlist.RepeatMode repeatMode;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The activity's list is handed over first, so play resumes with this list
                    // even if the service held another; the index sent is the list's current one,
                    // or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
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
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // The test is only that both hold the same list, so prev goes to the service even
                // when it is stopped on this list.
                if ( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,audioService.getClass());
                    startService(intent);
                } else if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                        .makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                }
                break;
            case R.id.next:
                if ( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,audioService.getClass());
                    startService(intent);
                } else if ( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                        .makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                }
                break;
            case R.id.indicator_shuffle:
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song) );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off) );
                    break;
                default:
                    break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Last step of a sound request: a granted first result sets the sound for pendingTrackIndex,
     * and the pending pair is cleared afterwards whatever the result; other request codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults )
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_ID_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Runs before the reset at the end of the method, which is why
                    // pendingTrackIndex still holds the row here.
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_ID_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ID_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called when the write-settings screen returns. If the right is now granted and a choice is
     * pending, the flow moves on to the storage-permission step; if not, the choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch ( requestCode ) {
            case REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS: {
                if ( canWriteSettings() ) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Plays the tapped row; a negative index is ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if ( index < 0 ) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry's item id is the row and its group id the action: 6
     * track info (only for a found item), 1 ringtone (only with a phone), 2 notification sound, 3
     * alarm sound, 4 share; an invalid row gets no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        boolean hasPlaylist = playlist != null;
        boolean isValidIndex = hasPlaylist && playlist.isValidIndex(position);
        if ( !isValidIndex ) return;

        AudioItem audioItem = playlist.getItem(position);
        if ( audioItem != null ) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ( allowRingtone && hasPhone() ) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if ( allowNotificationSound ) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if ( allowAlarmSound ) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if ( allowShare ) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with what the player is doing; it returns a Boolean telling whether any record changed,
     * and onPostExecute then redraws the rows. owner must be set before execute, and the loops
     * stop between items once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio497236 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = owner.playlist;
            boolean save = false;
            if ( playlist != null && owner.audioCacheService != null ) {
                boolean autoCacheIsEnabled = CacheSettings.isCacheEnabled();
                boolean autoLoadIsEnabled = CacheSettings.isAutoDownload();
                // With a service the pass also starts queued downloads and updates play states;
                // without one only the downloaded flags are checked.
                if ( owner.audioService != null ) {
                    boolean isPlayingThisPlaylist = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    // When the service plays another list, playingItem is the empty item, so no
                    // row matches it.
                    AudioItem playingItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for ( int i=0; i < trackCount && !isCancelled(); ++i ) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if ( audioItem != null ) {
                            String url = audioItem.uri;
                            boolean itemIsPlaying = audioItem.matches(playingItem);

                            if ( owner.audioCacheService.isInCache(url) ) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A downloaded flag survives only while caching is on and the file
                                // still exists; otherwise it is cleared.
                                if ( cacheItem.downloaded ) {
                                    if ( !(autoCacheIsEnabled && owner.cachedFileExists(cacheItem.fileName)) ) {
                                        owner.audioCacheService.setItemDownloaded(url, false);
                                        save = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if ( autoCacheIsEnabled && owner.cachedFileExists(cacheItem.fileName) ) {
                                        owner.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    save = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are fetched only with auto-download on, and only
                                // when downloadable and not live.
                                if ( autoLoadIsEnabled && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if ( audioItem.isDownloadable() && !audioItem.type.isLive() ) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ( (cacheState == CacheItem.CacheState.PLAYING ||
                                             cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!isPlayingThisPlaylist || !itemIsPlaying) ) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    save = true;
                                }
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; in any other player state it is
                            // left as is and not counted as a change.
                            if ( isPlayingThisPlaylist && itemIsPlaying ) {
                                if ( owner.audioService.isPlaying() ) {
                                    owner.audioCacheService.setItemStatus(url, owner.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if ( !owner.audioService.isPaused() ) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                save = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag checks run; rows not in the cache
                    // are skipped.
                    int trackCount = owner.playlist.size();
                    for ( int i=0; i < trackCount && !isCancelled(); ++i ) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if ( audioItem == null ) continue;

                        String url = audioItem.uri;

                        if ( owner.audioCacheService.isInCache(url) ) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if ( cacheItem.downloaded ) {
                                if ( autoCacheIsEnabled && owner.cachedFileExists(cacheItem.fileName) ) {
                                    continue;
                                }
                                owner.audioCacheService.setItemDownloaded(url, false);
                            } else {
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                    continue;
                                }
                                if ( autoCacheIsEnabled && owner.cachedFileExists(cacheItem.fileName) ) {
                                    owner.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            save = true;
                        }
                    }
                }
            } else if ( owner.playlist != null ) {
                AudioCacheService service = owner.audioCacheService;
            }

            return save;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The Boolean from doInBackground; rows are redrawn only when something changed and
            // the task was not cancelled meanwhile.
            Boolean save = (Boolean)result;
            if ( !isCancelled() && save && owner.recyclerView != null ) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio497236_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent activities come from a string array resource.
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Sets audio_main, the layout in which onCreate looks for the music_controls stub, the
        // controls and the recycler view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Sets up the screen in this order: broadcast manager and toolbar, the inflated controls and
     * their click listeners, the list, state from a previous instance, the auto-play request, then
     * the playlist, the volume stream, the banner ad and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio497236_activity_title);

        // The controls come from a ViewStub; setInflatedId(NO_ID) keeps the id the root view has
        // in its own layout, and a null inflate result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if ( inflatedView == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if ( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relaying itself out when only its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( themeColor == -1 ) {
            themeColor = DefaultTitleProvider.getDefaultTitleId(this);
        }

        boolean trackInfoPending;

        // Restores the info dialog state, the status text and the spinner and refresh flags; a
        // saved pendingTrackItem also counts as pending info.
        if ( savedInstanceState != null ) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Null when no fetch was waiting at save time.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrackItem != null ) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is not already loading or expanding, the list is prepared now: an
        // expandable list is loaded from its file, and a plain one is built straight from the four
        // resource arrays and shown. If the manager is busy, no new request is made; only the
        // flags are set and the spinner shown while expanding.
        if ( !Audio497236_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio497236_track_types,
                R.array.Audio497236_track_files);
            if ( playlistExpandable ) {
                refreshNeeded = true;
                // The max age is 86400000 ms, or 0 while an info dialog is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio497236/playlist_1";
                Playlist.PlaylistExpander loaded = builder.addTracks(
                    this,
                    R.array.Audio497236_track_files,
                    R.array.Audio497236_track_titles,
                    R.array.Audio497236_track_descriptions,
                    R.array.Audio497236_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // The built list is shown at once without a manager round trip.
                playlist = loaded.build();

                refreshList();
            }
        } else {
            // After a restore, the saved expandable and refresh flags are kept as they were.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio497236_track_types,
                    R.array.Audio497236_track_files);
                refreshNeeded = playlistExpandable;
            }
            if ( Audio497236_PlaylistManager.isExpanding(this) ) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.showBanner(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops any info fetch so its result is not shown in a destroyed activity, and drops the
     * service reference; the service itself is unbound in onStop.
     */
    @Override
    public void onDestroy()
    {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The share item is shown as an action with its icon unless sharing is off; the refresh item
     * is kept only when refreshNeeded, and a spinner asked for earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if ( allowShareAction ) {
            item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if ( refreshNeeded ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressRunning ) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu is about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem owner;
        SubMenu submenu;
        MenuItem item;

        owner = menu.findItem(R.id.shuffle_mode);
        if ( owner != null ) {
            submenu = owner.getSubMenu();
            if ( submenu != null ) {
                item = submenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        owner = menu.findItem(R.id.repeat_mode);
        if ( owner != null ) {
            submenu = owner.getSubMenu();
            if ( submenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch ( repeatMode ) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = submenu.findItem(itemId);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu item id carries the list position, and the group id carries the action, as set in
     * onCreateContextMenu. An id of -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean refresh = false;
        AudioItem audioItem;

        // Group numbers 1 to 4 and 6 match onCreateContextMenu. Groups 11 to 19 are handled here as
        // well.
        switch ( item.getGroupId() ) {
        // Remembering the item and showing the progress dialog is enough, as onPrepareDialog for
        // that dialog starts the fetch.
        case 6:
            if ( playlist != null ) {
                audioItem = playlist.getItem(position);
                if ( audioItem != null ) {
                    pendingTrackItem = audioItem;
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            break;
        // Sound entries first pass the write-settings step when it is needed, then the
        // storage-permission step; both keep the row in the pending fields.
        case 1:
            if ( allowRingtone ) {
                if ( canWriteSettings() ) {
                    requestStoragePermission(PERMISSION_REQUEST_ID_SET_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ID_SET_RINGTONE, position);
                }
            }
            break;
        case 2:
            if ( allowNotificationSound ) {
                if ( canWriteSettings() ) {
                    requestStoragePermission(PERMISSION_REQUEST_ID_SET_NOTIFICATION_SOUND, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ID_SET_NOTIFICATION_SOUND, position);
                }
            }
            break;
        case 3:
            if ( allowAlarmSound ) {
                if ( canWriteSettings() ) {
                    requestStoragePermission(PERMISSION_REQUEST_ID_SET_ALARM_SOUND, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ID_SET_ALARM_SOUND, position);
                }
            }
            break;
        // Shares the row's text, or a text built from the default title when that comes out empty.
        case 4:
            if ( allowShare ) {
                if ( playlist != null ) {
                    audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        String nowPlaying = getNowPlayingText(audioItem);
                        String text = nowPlaying.length() == 0 ?
                            getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, themeColor)) :
                            nowPlaying;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast
                            .makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                            .show();
                    }
                } else {
                    Toast
                        .makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                }
                if ( intent != null ) {
                    startActivity(intent);
                }
            }
            break;
        // Download, then play: a PLAY intent for AudioService carrying the row, playlist id,
        // manager prefix, title and a PendingIntent that reloads the playlist file is wrapped in a
        // PendingIntent and passed with the download request to the cache service. Live or
        // non-downloadable items are ignored.
        case 11:
            if ( playlist != null ) {
                audioItem = playlist.getItem(position);
                if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive() ) {

                    // RequestCodes.next gives each PendingIntent its own request code; with flag
                    // 0, a PendingIntent for an equal intent and the same code would be the
                    // existing one with its old extras.
                    int requestId = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    intent = new Intent("com.music.newpunjabisongs.audio.action.PLAY", null,
                        this, AudioService.class);

                    intent.putExtra("com.music.newpunjabisongs.extra.TRACK_INDEX", position);
                    intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);

                    if ( currentPlaylist != null ) {
                        intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio497236_PlaylistManager.getActionPrefix());

                    if ( title != null && !title.isEmpty() ) {
                        intent.putExtra("com.music.newpunjabisongs.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio497236_PlaylistManager.createLoadIntent(this, "Audio497236_playlist.json");
                    intent.putExtra("com.music.newpunjabisongs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // Without a PendingIntent no download starts and an error toast is shown.
                    PendingIntent pi = PendingIntent.getService(this, requestId, intent, 0);
                    if ( pi != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.download(audioItem.uri, false, true, pi);
                        } else {
                            Intent downloadIntent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT", pi);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast
                            .makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download only: a direct call when the cache service is bound, otherwise an intent with
        // AUTOPLAY false.
        case 12:
            if ( playlist != null ) {
                audioItem = playlist.getItem(position);
                if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive() ) {
                    if ( audioCacheService == null ) {
                        intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it nothing is done.
        case 13:
            if ( playlist != null && audioCacheService != null ) {
                audioItem = playlist.getItem(position);
                if ( audioItem != null ) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop apply only when the row is the current track of the list the service
        // holds; the resume position and auto-resume are cleared first.
        case 16:
            if ( audioService != null && playlist != null &&
                 playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if ( audioService != null && playlist != null &&
                 playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // For the current row of this list the player seeks to the start; the cached item's size
        // is set to 0 whenever the cache service is bound, and the rows are redrawn after either
        // change.
        case 18:
            if ( audioService != null && playlist != null ) {
                if ( playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if ( audioCacheService != null ) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                    }
                    refresh = true;
                } else if ( audioCacheService != null ) {
                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                    refresh = true;
                }

                if ( refresh ) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the downloaded copy, by a direct call when the cache service is bound and by
        // intent otherwise.
        case 19:
            if ( playlist != null ) {
                audioItem = playlist.getItem(position);
                if ( audioItem != null ) {
                    if ( audioCacheService == null ) {
                        intent = new Intent("com.music.newpunjabisongs.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteDownload(audioItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position whenever the screen leaves the foreground, so a later refreshList
     * can scroll back.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        configurationRetained = false;
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache pass, unbinds the service, unregisters the three receivers and drops
     * cached views so they are looked up again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if ( playlistExpandable && !Audio497236_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding flag is cleared too, so the next onStart binds again.
        if ( serviceBound ) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Reads the player type, binds the audio service with a START intent unless already bound or
     * binding, registers the three local receivers, and redraws the player area.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent(
                "com.music.newpunjabisongs.audio.action.START",
                null, this,AudioService.class);
            intent.putExtra("com.music.newpunjabisongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.broadcast.STATE_CHANGED");
            filter.addAction("com.music.newpunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.music.newpunjabisongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.music.newpunjabisongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.music.newpunjabisongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.music.newpunjabisongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.Audio497236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.music.newpunjabisongs.Audio497236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.music.newpunjabisongs.Audio497236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.music.newpunjabisongs.Audio497236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.music.newpunjabisongs.Audio497236.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Drawn from whatever the service can report so far; while the bind is pending the
        // disabled no_track state shows until onServiceConnected redraws.
        updatePlaybackUi();
    }

    /**
     * On return to an expandable list the ad is refreshed and the manager's stored status decides
     * the next step: EXPANDED starts a new expansion and SAVED a load from file with the same max
     * age onCreate uses; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio497236_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The keys written here are the ones onCreate reads; the scroll offset is read live from the
     * dialog's scroll view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle presentState)
    {
        super.onSaveInstanceState(presentState);

        // Saved only while a fetch waits, so onCreate treats its presence as pending info.
        if ( pendingTrackItem != null ) {
            presentState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        presentState.putString("LastBad7Html", lastBadHtml);

        presentState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if ( view != null ) {
                trackInfoScrollY = view.getScrollY();
                presentState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        presentState.putString("TrackInfoTitle", trackInfoTitle);
        presentState.putString("TrackInfoAlbum", trackInfoAlbum);
        presentState.putString("TrackInfoArtist", trackInfoArtist);
        presentState.putString("TrackInfoYear", trackInfoYear);
        presentState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        presentState.putString("TrackInfoDescription", trackInfoDescription);
        presentState.putBoolean("StartProgressWhenActionReady", progressRunning);
        presentState.putBoolean("NeedRefreshAction", refreshNeeded);
        presentState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        presentState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the options menu. The repeat items act only with a playlist, and refresh saves the
     * list position before expanding the list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch ( item.getItemId() ) {
        // The share text prefers the service's now-playing text plus the current item's web URI,
        // then the activity's current item, and finally a listening_to text with the default
        // title.
        case R.id.share:
            String nowPlaying = "";
            if ( audioService != null && audioService.hasTrack() ) {
                String title = audioService.getNowPlayingText();
                // The no_track text is never shared as a title.
                if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ( audioItem != null && audioItem.hasWebUri() ) {
                    if ( nowPlaying.length() > 0 ) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }
            if ( nowPlaying.length() == 0 ) {
                nowPlaying = getString(R.string.listening_to,
                    DefaultTitleProvider.getTitle(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
        case R.id.goto_current_track:
            if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast
                    .makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                    .show();
            }
            handled = true;
            break;
        case R.id.stop:
            if ( audioService != null ) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,audioService.getClass());
                startService(stopIntent);
            }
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
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Fills the dialogs before each showing. The info dialog shows each of artist, album, year,
     * stream and description only when its text is non-empty, and otherwise hides the heading,
     * divider and text together. The progress dialog starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        String title;

        if ( id == DLG_TRACK_INFO ) {
            // Nothing to fill unless the dialog is marked as showing and its view has been built
            // by onCreateDialog.
            if ( !showingTrackInfo || trackInfoView == null ) return;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if ( textView != null ) {
                title = trackInfoTitle;
                textView.setText( title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
            }

            View heading, line;
            TextView infoText;

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                if ( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                }
                if ( line != null ) {
                    line.setVisibility(View.VISIBLE);
                }
                if ( infoText != null ) {
                    infoText.setText(trackInfoArtist);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if ( heading != null ) {
                    heading.setVisibility(View.GONE);
                }
                if ( line != null ) {
                    line.setVisibility(View.GONE);
                }
                if ( infoText != null ) {
                    infoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                if ( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                }
                if ( line != null ) {
                    line.setVisibility(View.VISIBLE);
                }
                if ( infoText != null ) {
                    infoText.setText(trackInfoAlbum);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if ( heading != null ) {
                    heading.setVisibility(View.GONE);
                }
                if ( line != null ) {
                    line.setVisibility(View.GONE);
                }
                if ( infoText != null ) {
                    infoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                if ( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                }
                if ( line != null ) {
                    line.setVisibility(View.VISIBLE);
                }
                if ( infoText != null ) {
                    infoText.setText(trackInfoYear);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if ( heading != null ) {
                    heading.setVisibility(View.GONE);
                }
                if ( line != null ) {
                    line.setVisibility(View.GONE);
                }
                if ( infoText != null ) {
                    infoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                if ( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                }
                if ( line != null ) {
                    line.setVisibility(View.VISIBLE);
                }
                if ( infoText != null ) {
                    infoText.setText(trackInfoShoutcast);
                    infoText.setVisibility(View.VISIBLE);
                }
            } else {
                if ( heading != null ) {
                    heading.setVisibility(View.GONE);
                }
                if ( line != null ) {
                    line.setVisibility(View.GONE);
                }
                if ( infoText != null ) {
                    infoText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                if ( heading != null ) {
                    heading.setVisibility(View.VISIBLE);
                }
                if ( line != null ) {
                    line.setVisibility(View.VISIBLE);
                }
                if ( infoText != null ) {
                    infoText.setText(trackInfoDescription);
                    infoText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null ) {
                        // Posted so the saved offset is applied after the dialog has laid out its
                        // text; before that the scroll view cannot reach the offset.
                        scrollView.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,trackInfoScrollY);
                                }
                            });
                    }
                }
            } else {
                if ( heading != null ) {
                    heading.setVisibility(View.GONE);
                }
                if ( line != null ) {
                    line.setVisibility(View.GONE);
                }
                if ( infoText != null ) {
                    infoText.setVisibility(View.GONE);
                }
            }
        } else if ( id == DLG_GETTING_TRACK_INFO ) {
            final AudioItem trackItem = pendingTrackItem;
            if ( trackItem != null ) {
                // Live streams are fetched over the network unless isNewHtml rejects the URI, in
                // which case empty info is shown at once.
                if ( trackItem.type.isLive() ) {
                    if ( isNewHtml(trackItem.uri) ) {
                        pendingTrackItem = trackItem;
                        // A URI whose server gave no usable status is remembered by
                        // Audio497236_TrackInfoItemCallback, so the next request for it skips the
                        // network fetch.
                        RemoteInfoTask streamTask = new RemoteInfoTask(new Audio497236_TrackInfoItemCallback(this, trackItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{ trackItem.uri });
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }

                // Non-live items: bundled assets are read through a file descriptor, anything else
                // by URI.
                pendingTrackItem = trackItem;
                TrackInfoCallback listener = new Audio497236_TrackInfoDialogCallback(this, trackItem);
                if ( trackItem.isAsset() ) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String relativeFilepath = trackItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "songs" with URI "a.mp3" opens the asset "songs/a.mp3";
                        // a null or empty folder opens "a.mp3".
                        String localFilename = folder != null && !"".equals(folder) ?
                            folder + "/" + relativeFilepath : relativeFilepath;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(localFilename) });
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is dropped and a
                        // runnable is posted instead of a fetch.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if ( handler != null ) {
                            handler.post(new Audio497236_TrackInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                StreamInfoTask fileTask = new StreamInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{ trackItem.uri });
                return;
            }
            // Nothing is waiting, as after a restore with no saved item, so the progress dialog is
            // closed with a message that no info could be got.
            if ( handler != null ) {
                handler.post(new Audio497236_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Builds each managed dialog once. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and its OK button and a cancel both clear
     * showingTrackInfo. The progress dialog is indeterminate, and cancelling it aborts the fetch
     * and removes the dialog so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        Context context = this;

        switch ( id ) {
        case DLG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }})
                .create();
            break;
        case DLG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(context);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }});
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * A value of -1 takes the active color from the primary text color of the toolbar theme; any
     * other value is used as is. The inactive color is derived from it by
     * ThemeUtils.getSecondaryColor when the toolbar theme resolves, else equals the active color.
     * Transport buttons and labels get the active color, the two mode indicators the inactive one
     * until updateShuffleIndicator or updateRepeatIndicator tint them again.
     */
    private void applyThemeColors(int aColor)
    {
        if ( aColor == -1 ) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme does not resolve, activeColor keeps its earlier value.
            if ( theme != 0 ) {
                aColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = aColor;
            }
        } else {
            activeColor = aColor;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( theme != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if ( imageView != null ) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if ( imageView != null ) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if ( imageView != null ) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if ( imageView != null ) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( imageView != null ) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if ( imageView != null ) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if ( textView != null ) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A primary color of -1 leaves the controls background alone; the text color goes to
     * applyThemeColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
}
