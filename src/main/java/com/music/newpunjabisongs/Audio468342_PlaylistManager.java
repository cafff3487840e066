/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every stage change goes through setStatus, which
 * updates the in-memory status and also commits its name to private SharedPreferences, so static
 * helpers such as isLoadingOrExpanding can query progress without a service instance. A static
 * current playlist links the actions: LOAD sets it, EXPAND builds a larger playlist from it plus
 * string-array resources and replaces it, and SAVE writes it out. LOAD or setCurrentPlaylist must
 * therefore run before the other two. Cancellation arrives through onStartCommand on the main
 * thread, and the worker sees it through volatile fields.
 */
package com.music.newpunjabisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports the
 * results through local broadcasts.
 */
public class Audio468342_PlaylistManager extends IntentService {

    /**
     * Private preferences file holding only the STATUS key, which saveStatus writes and readStatus
     * reads.
     */
    private static final String PREFS_NAME = "com.music.newpunjabisongs.Audio468342.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    private static final String ACTION_PREFIX = "com.music.newpunjabisongs.Audio468342.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXTRA_FILENAME = "com.music.newpunjabisongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_PLAYLIST_AGE = "com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCS_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.music.newpunjabisongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.music.newpunjabisongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared by every instance and by static callers; the service replaces it only after a
     * successful load or expand, and setCurrentPlaylist can set it from outside.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; each holds the job most recently started in this instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; the worker checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    public Audio468342_PlaylistManager() {
        super("Audio468342_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audio468342_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_PLAYLIST_AGE, 0L);
        return i;
    }

    /**
     * Returns the parsed playlist, or null when the file is stale, missing, unreadable, cancelled
     * or failed. Example with maxAgeMillis 1000: a file timestamp 1500 ms before now gives an age
     * of 1500, which exceeds 1000, so the status becomes STALE and null is returned. A timestamp
     * in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from the start of the call rather
                // than from its end.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // On cancel or failure no status is set here, so the status stays LOADING unless
                // the caller detects the cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loaderModMillisecs = loader.timestamp;
                    // The age of the file that was previously loaded.
                    final long fileAgeMillisecs = now - loaderModMillisecs;
                    if (maxAgeMillis > 0
                            && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before onHandleIntent stores the result as currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                // A missing file is an expected outcome, reported as NOT_FOUND without a stack
                // trace, unlike other IO errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; any stored string must be a
     * PlaylistStatus constant name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return sp != null && sp.contains(STATUS_PREF) ? PlaylistStatus.valueOf(sp.getString(STATUS_PREF,
                PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last committed stage even from
     * outside the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a new loader kept in the loader field, so
     * onDestroy can see it; onDestroy leaves that loader alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(final String statusPref, final PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(statusPref, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast helper runs; onCreate always precedes onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load that is still running or pending when the service is torn down. A save is
        // skipped, so a file write in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Handles the load, expand and save actions; cancelling is handled in onStartCommand.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status stays LOADING for the whole load; loadPlaylist overwrites it only for
                // stale, fresh, not-found or read-error outcomes.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default age limit applies; createLoadIntent always passes
                // 0.
                final long maxPlaylistAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_PLAYLIST_AGE, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);

                    // If the load was cancelled while it was running then report the
                    // cancellation instead of a result.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        // A null playlist without cancellation means the file was stale, missing,
                        // unreadable or failed. EXTRA_STATUS tells which, with LOADING covering
                        // the failed case.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the static current playlist, so a successful LOAD or
                // setCurrentPlaylist must come first; otherwise it ends with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept apart from the playlist variable so that error broadcasts can still
                    // name the playlist after the variable is replaced or nulled.
                    playlistId = playlist.id;
                    // All four ids must name string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, including the
                    // default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename still honours the flag
                    // and then fails in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts aborts without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist == null) {
                        playlist = null;
                    } else {
                        final Resources r = getResources();
                        if (r != null) {
                            // The expander starts from the current playlist's id and name;
                            // addTracks then build produce a new Playlist object from the four
                            // arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descs = r.getStringArray(descsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                // Metadata is copied from the current playlist so the expanded one
                                // keeps author, image URL and description.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // If the user cancelled the expand while it was running then make sure we
                    // don't save the playlist...
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; currentPlaylist is only
                        // replaced a few lines later.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist so that a later SAVE or EXPAND works on
                            // the expanded one.
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving runs last, so its SAVED or ERROR_SAVING status overwrites
                        // EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; a null currentPlaylist or a missing
                // filename turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
        // waiting behind the job onHandleIntent is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The super call still queues the CANCEL intent for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
