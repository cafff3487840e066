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
 * Service that can load, expand, and save playlists, on a background thread.
 * Announces when tasks are completed (or aborted) via broadcast intents.
 */
public class Audio462580_PlaylistManager extends IntentService {

   private static final String PREF_FILE = "com.music.newpunjabisongs.Audio462580.PlaylistManager";
   private static final String ACTION_PREFIX = "com.music.newpunjabisongs.Audio462580.PlaylistManager.";
   private static final String EXTRA_PREFIX = "com.music.newpunjabisongs.PlaylistManager.extra.";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   public static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   public static final String STATUS_ATTR = "STATUS";

   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   private static Playlist _playlist;

   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   public Audio462580_PlaylistManager() {
      super("Audio462580_PlaylistManager");
   }

   /**
    * Creates an Intent that asks this service to load the playlist saved in the given file.
    *
    * @see IntentService
    */
   static Intent createLoadIntent(Context ctx, String filename) {

      Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio462580_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);

      // A max age of 0 accepts a saved playlist of any age.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {

      // A save is left to finish even when the service is destroyed, so a half-written playlist
      // file is not abandoned; loads and expansions are still cancelled.
      if (status != PlaylistStatus.SAVING) {
         // Only cancel the loader, but not while a playlist is being saved.
         if (loader != null) {
            if (loader.isPending() || loader.isRunning()) {
               // The loader is cancelled by setting its state directly; loadPlaylist then sees
               // isCancelled() and returns no playlist.
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
         }
      }

      if (expander != null) {
         if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      // Check if the Intent is asking us to cancel the loading or expanding of a playlist.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            // Flag the service to indicate that it has been cancelled.
            cancelled = true;

            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
               expander.cancel();
            }

            // Stop the service.
            stopSelf();
         }
      }

      // The superclass call queues the Intent for onHandleIntent, including cancel requests, which
      // do nothing there.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Loads, expands or saves a playlist on the service's worker thread, as the Intent's action asks.
    *
    * @param intent The value passed to {@link
    *               android.content.Context#startService(android.content.Intent)}.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      // The service is asking us to do work.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {

            // Set the status to loading, so that the status can be queried.
            setStatus(PlaylistStatus.LOADING);

            // The file to load the playlist from.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saved playlists older than this are stale; defaults to 24 hours.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename never reaches the loader; it is reported as ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);

               // Check the status, and whether the task has been cancelled.
               if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  if (playlist != null) {
                     final Intent broadcast = new Intent();
                     broadcast.setAction(ACTION_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                     // Keep the playlist in the service, so that other classes can access it.
                     _playlist = playlist;

                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               } else {
                  final Intent broadcast = new Intent();
                  broadcast.setAction(ACTION_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);

                  broadcastManager.sendBroadcast(broadcast);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }

         } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Start creating the expanded playlist from the given resources...
            final Playlist oldPlaylist = _playlist;
            if (oldPlaylist != null) {

               final String playlistId = oldPlaylist.id;
               // A missing resource id defaults to 0, which getStringArray cannot resolve.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs a filename, so an empty name turns saving off; a null name keeps the
               // flag but savePlaylist then rejects it.
               final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

               Playlist newPlaylist = null;
               if (cancelled) {
                  // If a cancel request was already received, don't bother trying to expand.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylist.id);
                  return;
               } else if (oldPlaylist != null) {
                  final Resources rsrc = getResources();
                  if (rsrc != null) {

                     // Expand the playlist, using the string-array resources named in the Intent.
                     expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                     if (expander != null) {
                        final String[] files = rsrc.getStringArray(filesResId);
                        final String[] titles = rsrc.getStringArray(titlesResId);
                        final String[] descriptions = rsrc.getStringArray(descriptionsResId);
                        final String[] trackTypes = rsrc.getStringArray(trackTypesResId);

                        expander.description = oldPlaylist.description;
                        expander.imageUrl = oldPlaylist.imageUrl;

                        final Playlist.PlaylistExpander builder = expander.addTracks(files, titles, descriptions, trackTypes);
                        newPlaylist = builder.build();
                     }
                  }
               }

               if (expander != null && expander.isCancelled()) {
                  // If the expansion was cancelled, don't proceed.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (newPlaylist != null) {

                  setStatus(PlaylistStatus.EXPANDED);

                  // Hand the expanded playlist to the audio service.
                  AudioService.onPlaylistExpanded(newPlaylist);

                  // Broadcast that the playlist has finished expanding.
                  if (newPlaylist != null) {

                     final Intent broadcast = new Intent();
                     broadcast.setAction(ACTION_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                     // The expanded playlist replaces the shared one, so a later ACTION_SAVE saves
                     // the expanded version.
                     _playlist = newPlaylist;

                     broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                     broadcastManager.sendBroadcast(broadcast);
                  }

                  if (saveAfterExpanding) {
                     savePlaylist(newPlaylist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }

         } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // Try to save the playlist
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This saves whatever playlist is shared at the time; if none is, ERROR_SAVING is
            // broadcast.
            savePlaylist(_playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // This case is handled in onStartCommand().
         }
      }
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillis) {

      // UNKNOWN is only kept if neither exception path runs, which cannot reach setStatus because
      // the try returns.
      PlaylistStatus failureStatus = PlaylistStatus.UNKNOWN;

      Playlist rslt = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The age of the saved playlist is measured from the time before reading it.
            final long timeBefore = System.currentTimeMillis();
            loader.load(this, filename);

            // Only go on if loading was neither cancelled nor failed.
            if (!loader.isCancelled() && !loader.hasFailed()) {

               // A max age of 0 or less accepts a saved playlist of any age.
               final long elapsed = timeBefore - loader.timestamp;
               // A negative elapsed time, from a timestamp in the future, counts as stale unless
               // the max age is 0 or less.
               if (maxAgeMillis <= 0 || elapsed >= 0 && elapsed <= maxAgeMillis) {

                  rslt = loader.readPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);

                  // Hand the loaded playlist to the audio service.
                  AudioService.onPlaylistLoaded(rslt);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            // A cancelled or failed load returns null without changing the status from LOADING.
            return rslt;
         } catch (FileNotFoundException e) {
            // There was an error
            failureStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
         }

         // Only reached after an exception; a successful load returns above.
         setStatus(failureStatus);
      }

      return rslt;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {

         // The SAVING status also blocks onDestroy from cancelling this loader while the file is
         // written.
         setStatus(PlaylistStatus.SAVING);

         // Write the playlist to the given file.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.save(this, filename);

               setStatus(PlaylistStatus.SAVED);

               broadcastPlaylistSaved(filename);

               return;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      // Reached on a null playlist, a null or empty filename, or an IOException while writing.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   private void broadcastPlaylistSaved(String filename) {
      final Intent broadcast = new Intent();
      broadcast.setAction(ACTION_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);

      broadcast.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(broadcast);
   }

   private void setStatus(PlaylistStatus value) {
      status = value;
      // The status is also written to shared preferences so other components can read it through
      // readStatus without a reference to the service.
      saveStatus(STATUS_ATTR, value);
   }

   private void saveStatus(String key, PlaylistStatus val) {
      SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString(key, val.name());
            // commit() writes synchronously, so readStatus on another thread sees the new value
            // straight after.
            ed.commit();
         }
      }
   }

   static PlaylistStatus readStatus(ContextWrapper cw) {
      PlaylistStatus rslt = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = cw.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
      // Without a stored status, UNKNOWN is returned.
      if (prefs != null && prefs.contains(STATUS_ATTR)) {
         rslt = PlaylistStatus.valueOf(prefs.getString(STATUS_ATTR, PlaylistStatus.UNKNOWN.name()));
      }

      return rslt;
   }

   private void broadcastError(String filename, String playlistId) {
      final Intent broadcast = new Intent();
      broadcast.setAction(ACTION_ERROR);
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
    * @return the playlist shared by the service
    */
   static Playlist getSharedPlaylist() {
      return _playlist;
   }

   /**
    * @param item the playlist to share
    */
   static void setSharedPlaylist(Playlist item) {
      _playlist = item;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   static boolean isLoading(ContextWrapper cw) {
      final PlaylistStatus status = Audio462580_PlaylistManager.readStatus(cw);
      // Expanding also counts as loading here.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper cw) {
      final PlaylistStatus status = Audio462580_PlaylistManager.readStatus(cw);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isBusy(ContextWrapper cw) {
      final PlaylistStatus status = Audio462580_PlaylistManager.readStatus(cw);
      // Only SAVING and EXPANDING count as busy; LOADING does not.
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

}
