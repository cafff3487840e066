/*
 * Runs playlist work off the main thread: loading a playlist file, expanding the current playlist
 * into tracks taken from string-array resources, and saving a playlist back to a file. Each
 * request arrives as an Intent, and its action picks the branch in onHandleIntent; results go out
 * as local broadcasts that carry the filename, the playlist id or the status name. Every status
 * change is written to shared preferences, so the static is…Expanding helpers can report progress
 * to other components without a live service. The loaded or expanded playlist is held in a static
 * field shared across the process, and a CANCEL intent is caught in onStartCommand to stop the
 * loader and the expander while they run.
 */
package com.music.newpunjabisongs;

import android.app.AlarmManager;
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio497236_PlaylistManager extends IntentService {
    /**
     * Root for the action prefix and the preferences file name; extras use their own root,
     * EXTRA_BASE.
     */
    private static final String ACTION_BASE_AUDIOR = "com.music.newpunjabisongs.Audio497236";

    private static final String ACTION_BASE = ACTION_BASE_AUDIOR
            + ".PlaylistManager.";
    private static final String PREFS_NAME = ACTION_BASE_AUDIOR
            + ".PlaylistManager";
    /**
     * onStartCommand and onHandleIntent route intents by exact string match on these actions.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    /**
     * Error broadcasts always carry EXTRA_STATUS with the status name, and EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID only when the failing step knew them.
     */
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE
            + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
            + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
            + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE
            + "PLAYLIST_SAVED";

    private static final String EXTRA_BASE = "com.music.newpunjabisongs.PlaylistManager";

    // FILENAME extra is used for load, expand or save
    public static final String EXTRA_FILENAME = EXTRA_BASE
            + ".extra.FILENAME";

    // PLAYLIST_ID and STATUS extras are on error broadcast
    public static final String EXTRA_STATUS = EXTRA_BASE
            + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE
            + ".extra.PLAYLIST_ID";

    // MAX_AGE extra is optional on Load
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
            + ".extra.MAX_AGE_MILLISECS";

    // FILES_RES_ID, TITLE_RES_ID etc extras are used to expand a playlist into
    // its component audio files, readable by a Playlist object
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE
            + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
            + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
            + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
            + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
            + ".extra.SAVE_AFTER_EXPANDING";

    // Singleton playlist instance
    private static Playlist currentPlaylist;

    /**
     * Exposes the prefix that every action string here is built on.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * In-memory copy of the last status passed to setStatus; volatile because onDestroy runs on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loader/saver and expander
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Both are replaced by each new load, save or expand, so a cancel reaches only the most recent
     * one; volatile for the same cross-thread reason as status.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent and never cleared here, so later LOAD and EXPAND requests handled by
     * the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which runs before any intent is handled, so the broadcast helpers use
     * it without a check.
     */
    private LocalBroadcastManager broadcastManager;

    // Intent to load a playlist with max age = 0 (never stale)
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio497236_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns off the staleness test in loadPlaylist; without this extra the
        // handler would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Load playlist from file and hand it to the audio service if it is fresh
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A new loader per call lets onStartCommand and onDestroy cancel the one that is loading
        // now.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        try {
            // Taken before load, so the age below is measured from when loading began.
            long loadStartTime = System.currentTimeMillis();

            // Compare the saved timestamp with the current time: is the
            // playlist stale?
            playlistStore.load(this, filename);

            // When the loader was cancelled or failed, null is returned and the status set by the
            // caller, LOADING, is left in place.
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                // Age of the saved data: with maxAge 86400000 and a timestamp 90000000 ms before
                // the start, the age exceeds maxAge and the playlist is reported STALE.
                long timeToLoad = loadStartTime - playlistStore.timestamp;

                // A negative age means the saved timestamp is in the future, which is also treated
                // as stale.
                if (maxAge > 0 && (timeToLoad < 0 || timeToLoad > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistStore.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // The audio service gets the playlist here, before onHandleIntent decides whether
                // to broadcast it.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first, or
            // a missing file would be reported as ERROR_LOADING.
            loadStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            loadStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Only the exception paths change loadStatus, so the success and stale paths keep the
        // status they already wrote.
        if (loadStatus != PlaylistStatus.UNKNOWN) {
            setStatus(loadStatus);
        }

        return playlist;
    }

    /**
     * Each change is persisted at once so that readStatus, called from other components, sees the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    /**
     * Returns UNKNOWN when nothing has been saved yet; valueOf expects the enum constant name that
     * saveStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences service = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (service != null) {
            if (service.contains("STATUS")) {
                status = PlaylistStatus.valueOf(service.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Audio497236_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super(Audio497236_PlaylistManager.class.getSimpleName());

    }

    /**
     * Based on the persisted status rather than live state, so the answer stays SAVING or
     * EXPANDING until some later status overwrites it.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = readStatus(contextWrapper);
        return (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = readStatus(contextWrapper);
        return (lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus lastStatus = readStatus(contextWrapper);
        return (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so it is shared by all instances and outlives the service after its queue drains.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save playlist to file
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // A null playlist or a null or empty filename fails before any file is touched; the error
        // broadcast includes the filename only if it is non-null.
        if (currentPlaylist == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }

        // Set before writing so that onDestroy leaves this store running.
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist being saved and replaces any loader left from an earlier
        // load.
        playlistStore = new Playlist.PlaylistLoader(currentPlaylist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            // On success the status becomes SAVED and the saved broadcast goes out; the return
            // skips the error path below.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences service = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (service != null) {
            SharedPreferences.Editor editor = service.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when no save is in progress, so a save is not cut short when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && (playlistStore != null && (playlistStore.isRunning() || playlistStore
                .isPending()))) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expander is cancelled whenever it is still running or pending.
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // Handle LOAD, EXPAND and SAVE actions in background thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // One day is the default maximum age when the extra is absent.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // An empty or missing filename moves the status from LOADING straight to
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel from any source, whether the flag, the loader or the expander, discards
                // the result and reports CANCELLED_LOADING below.
                if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without an exception.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    return;
                }

                // The loaded playlist is not stored, although loadPlaylist may already have passed
                // it to AudioService.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the playlist already held in currentPlaylist, not on a file.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Captured for the error broadcasts that follow.
                    final String listId = playlist.id;

                    // Each missing resource id defaults to 0.
                    int filesArrayId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // This is also true when filename is null; savePlaylist then reports
                    // ERROR_SAVING after a successful expansion.
                    boolean saveWhenExpanded = (!"".equals(filename) && intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // A new expander per request, so a CANCEL reaches this one.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);

                            if (playlistExpander != null) {
                                String[] files = resources
                                        .getStringArray(filesArrayId);
                                String[] titles = resources
                                        .getStringArray(titlesArrayId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesArrayId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                // The four arrays are passed side by side to addTracks, and build
                                // produces the expanded playlist.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any result that was built.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist object, and only
                        // after that does currentPlaylist become the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveWhenExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listId);
                    }
                } else {
                    // No current playlist means nothing has been loaded or set in this process
                    // yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING for invalid input.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand()
            }
        }
    }

    /**
     * Builds the common error broadcast; status is read at send time, so callers set it first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The saved broadcast carries only the filename, not the playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    // Writing the state field directly marks the running loader as cancelled.
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The service stops, and onDestroy then cancels any work still running.
                stopSelf();
            }
        }
        // super still queues the intent, CANCEL included, and onHandleIntent then takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
