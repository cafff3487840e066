/*
 * Tracks which audio URIs have been downloaded, are queued or are in progress, keeping one
 * AudioCacheMap as the current cache and a static name-keyed registry through which maps are
 * handed to other components by filename. Work is delegated to separate services
 * (AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater), whose results come back
 * as local broadcasts to four receivers that onCreate registers; outcomes are republished as
 * AudioCache broadcasts. Each download start raises a foreground notification and increments
 * activeDownloads, and tracked results decrement it; at zero a changed cache is saved and the
 * foreground state dropped. The cache counts as changed whenever lastChangeTime is later than
 * lastSaveTime.
 */
package com.music.newpunjabisongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//
// Helper class which manages the audio cache
//
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * savingFile and loadingFile hold the name a saver or loader run was started for: they block a
     * second start for the same name and are matched against result broadcasts, then reset to "".
     * currentFile names the file whose map is in cache; pendingFile, when non-empty, is loaded
     * once a save result arrives.
     */
    private String savingFile, loadingFile, currentFile = "", pendingFile = "";
    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and nulled again in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The map all item operations act on; switchFile and merge-and-delete loads replace it, and
     * onDestroy sets it to null, which is why each public accessor checks it first.
     */
    private AudioCacheMap cache;
    /**
     * Created lazily by the first putCache; a ConcurrentHashMap, so lookups from other components
     * see entries put here without extra locking.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Receives each status change after it has been broadcast, but only while non-null.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * URIs with a started or running download; set back to null whenever the last entry is
     * removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so progress updates rewrite the same notification instead of building
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of downloads holding the foreground notification; clamped to zero on each decrement
     * so extra results cannot push it negative.
     */
    private int activeDownloads;
    /**
     * Wall-clock millis; lastChangeTime is stamped on status changes and merges, lastSaveTime when
     * a save of savingFile succeeds.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Gives the service a usable map before onCreate; onCreate keeps it unless it is null or
     * AudioCacheMap.EMPTY and attaches the status callback then.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    /**
     * Capacity used for every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty filename is ignored; a null cache removes the entry for that name instead of
     * storing null, which ConcurrentHashMap would refuse.
     */
    static public void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache has created the registry, or when
     * no map is registered under the name.
     */
    static public AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Records in the private "AudioCacheService" preferences a boolean keyed "notfound_" plus the
     * filename, e.g. "notfound_a.cache" for "a.cache"; preload checks it to skip that file. apply
     * writes in the background, so the flag is visible in memory at once but reaches disk later.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same key written by markNotFound, defaulting to false for a name never marked or
     * for a null or empty name.
     */
    static private boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }

        }
        return result;
    }

    /**
     * Skips a null or empty name, a null map, and a name whose save is already in flight, so
     * repeated save requests collapse into one until the saver reports back. The map is registered
     * before the saver starts, so the saver, given only the filename, can look it up.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(filename, cache);
            saveIntent.putExtra("com.music.newpunjabisongs.extra.FILENAME", filename);
            // Set before the start so the saver receiver can match this run's SAVED, CANCELLED or
            // ERROR broadcast by name.
            savingFile = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * With no map registered under filename, a fresh empty map becomes current and is registered,
     * and a loader is started; its LOADED broadcast calls back here with allowLoad true to adopt
     * whatever map is then registered. With a map already registered, listeners are rebound to
     * this service and, when allowLoad is set and the maps differ, merge is called on the
     * registered map with the old current one as argument before it becomes current.
     */
    private void switchFile(String filename, boolean allowLoad) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.cacheStatusCallback;
            putCache(filename, this.cache);
            startLoader(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusCallback;
            if (allowLoad && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        currentFile = filename;
    }

    /**
     * Only the current map is saved, under currentFile, and only if a status change happened after
     * the last successful save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long startTime = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Re-registers the current map under currentFile before saving, so the saver finds this exact
     * map even if the registry held another one for that name.
     */
    private void saveCurrent() {
        putCache(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * Strictly later: a change stamped at 1000 after a save at 1000 counts as unchanged, one at
     * 1001 as changed.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each call counts one download; startForeground with the same id replaces the notification
     * already shown instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
   }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later; ongoing keeps
     * it from being swiped away and alert-once keeps progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves whichever map is current under the given name, which need not equal currentFile.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * A set, so tracking the same URI twice leaves one entry; the set is created on first use.
     */
    private void trackPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Turns a map's delete outcome into a DELETED broadcast, or an ERROR broadcast whose message
     * names the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromURI, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromURI, toPath);
            } else {
                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Attached to every map that becomes current; stamping lastChangeTime here is what makes
     * hasChanged true and later triggers a save.
     */
    private AudioCacheApi.StatusListener cacheStatusCallback =
            new AudioCacheApi.StatusListener() {
                @Override
                public void onStatusChanged(String uri, CacheItem.CacheState state) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChanged(uri, state);
                    // Read once into a local so the null check sees one value of the field.
                    AudioCacheApi.StatusListener listener = statusListener;
                    if (listener != null) {
                        statusListener.onStatusChanged(uri, state);
                    }
                }
            };


    /**
     * Refuses a null or empty name and a name already loading; the loader is started as a plain
     * service, unlike the saver, which is started as a foreground service.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.music.newpunjabisongs.extra.FILENAME", filename);

            // Set before the start so the loader receiver can match CANCELLED, FILE_NOT_FOUND and
            // ERROR results for this run.
            loadingFile = filename;
            startService(loadIntent);
            // A pending load of this name is now under way, so it is dropped to avoid a second
            // start after the next save result.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * These setters forward to whichever map is current at the time of the call and do nothing
     * once onDestroy has nulled it.
     */
    public final void setItemSize(String uri, int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setSizeAndStatus(uri, size, state);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(uri, state);
        }
    }

    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Every broadcast helper builds a local broadcast with one action, the default category and
     * its extras; only receivers registered with this LocalBroadcastManager get it.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.newpunjabisongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", fromURI);
        intent.putExtra("com.music.newpunjabisongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the URI is marked downloaded and its file still exists, instead of
     * fetching it again.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.newpunjabisongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", fromURI);
        intent.putExtra("com.music.newpunjabisongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * state.name() needs a non-null state; a null state throws before anything is sent.
     */
    void broadcastStatusChanged(String uri, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.music.newpunjabisongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.newpunjabisongs.extra.STATUS", state.name());
        intent.putExtra("com.music.newpunjabisongs.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.newpunjabisongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", fromURI);
        intent.putExtra("com.music.newpunjabisongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.newpunjabisongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.newpunjabisongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.newpunjabisongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.newpunjabisongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage, which sets
     * both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.music.newpunjabisongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.newpunjabisongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.music.newpunjabisongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.music.newpunjabisongs.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null, since length() is called on it. A file marked not found, an empty
     * name or the current file is skipped; MERGE_AND_DELETE makes the loader receiver merge the
     * loaded map into the current cache and remove the file. loadingFile is left untouched, so a
     * preload does not block startLoader.
     */
    public final void preload(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFile)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.music.newpunjabisongs.extra.FILENAME", filename);
            loadIntent.putExtra("com.music.newpunjabisongs.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * An empty name is ignored and the same name is a no-op. From no current file ("" to "a") the
     * switch merges, so entries gathered before any file was named are kept; from a named file
     * ("a" to "b") "a" is saved first and "b" is switched to without merging. With cache null
     * nothing is saved before the switch.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchFile(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchFile(filename, false);
        }
    }

    /**
     * Null-safe: false while no download is tracked or for a null URI.
     */
    final boolean isPending(String uri) {
        return  (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Plain request: no overwrite, no autoplay, no PendingIntent.
     */
    @Override
    public final boolean downloadFile(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is already downloaded with its file on
     * disk, or when a download was handed to FileDownloader; returns false for a null cache, a
     * null or empty URI, or a disabled cache. force skips the on-disk check and downloads again.
     */
    public final boolean download(final String fromURI, boolean force, boolean autoplay, PendingIntent intent) {
        final AudioCacheService service = this;
        if (isPending(fromURI)) {
            return true;
        }

        if (cache != null && fromURI != null && fromURI.length() > 0) {
            // A URI marked downloaded whose file has vanished falls through and is downloaded
            // again.
            if (!force && cache.isDownloaded(fromURI)) {
                String filePath = cache.getFilePath(fromURI);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setStatus(fromURI, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromURI, filePath);
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                // The foreground notification starts only for a download that is started, whose
                // result broadcast decrements activeDownloads again.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // Marked QUEUED before the downloader starts, so listeners see the state before
                // any DOWNLOADING broadcast.
                cache.setStatus(fromURI, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                // The result of mkdirs is not checked; an existing directory is fine either way.
                dir.mkdirs();
                // The generated name is stored on the item first, so getFilePath on the next line
                // returns the target path built from it.
                String filename = cache.createFilename(fromURI);
                cache.setFilename(fromURI, filename);
                String targetPath = cache.getFilePath(fromURI);
                Intent fileIntent = new Intent(service, FileDownloader.class);
                fileIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", fromURI);
                fileIntent.putExtra("com.music.newpunjabisongs.extra.TO_PATH", targetPath);
                fileIntent.putExtra("com.music.newpunjabisongs.extra.ACCEPT_HEADER", "audio/*");
                fileIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this name back from result broadcasts to decide
                // whether a result belongs to the current map.
                fileIntent.putExtra("com.music.newpunjabisongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                fileIntent.putExtra("com.music.newpunjabisongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    fileIntent.putExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT", intent);
                }
                fileIntent.putExtra("com.music.newpunjabisongs.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for the downloader.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                fileIntent.putStringArrayListExtra("com.music.newpunjabisongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(fileIntent);
                // Tracked after the start, so a repeated request for the same URI returns true at
                // the top without a second download.
                trackPending(fromURI);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item sends a CANCEL action to FileDownloader; other states and
     * a null cache do nothing. Bookkeeping happens later, in the CANCELLED branch of
     * FileDownloaderReceiver, if the downloader broadcasts one.
     */
    @Override
    public final void cancelDownload(String fromURI) {
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.CacheState itemState = cache.getStatus(fromURI);
            if (itemState == CacheItem.CacheState.QUEUED || itemState == CacheItem.CacheState.DOWNLOADING) {
                Intent fileIntent = new Intent(
                        "com.music.newpunjabisongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                fileIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", fromURI);
                fileIntent.putExtra("com.music.newpunjabisongs.extra.TIMESTAMP", System.currentTimeMillis());
                fileIntent.putExtra("com.music.newpunjabisongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(fileIntent);
            }
        }
    }

    /**
     * Returns true when the delete was accepted: also when the stored path is empty, which does
     * nothing, and when the file is already gone, which resets the item synchronously without a
     * broadcast. Returns false for a null cache, an empty key, a disabled cache or an item not
     * marked downloaded.
     */
    @Override
    public final boolean deleteDownload(final String key) {
        boolean success = true;
        if (cache != null && key != null && key.length() > 0) {
            if (CacheSettings.isCacheEnabled() && cache.isDownloaded(key)) {
                final String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback runs after the background delete, and cache there is the
                        // service field, so it updates whichever map is current when the result
                        // arrives.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Each accessor below falls back to a neutral value ("", CacheItem.empty() or false) while
     * cache is null.
     */
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String key) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final boolean isInCache(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isInCache(key);
        }
        return result;
    }

    @Override
    public final boolean isDownloaded(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isDownloaded(key);
        }
        return result;
    }

    @Override
    public final String getFilePath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(key);
        }
        return result;
    }

    @Override
    public final String getPartialPath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getPartialPath(key);
        }
        return result;
    }

    /**
     * Handles FileDownloader results. isCurrent is true when the result's cache filename equals
     * currentFile; otherwise the current map is touched only if it already holds the URI. cache
     * must be non-null here, which onDestroy keeps by unregistering receivers before nulling it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFile);
            // Marks the item DOWNLOADING, re-tracks the URI in case it was started elsewhere, and
            // republishes the event as an AudioCache DOWNLOADING broadcast.
            if ("com.music.newpunjabisongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.newpunjabisongs.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || cache.isInCache(fromURI))) {
                    String toPath = intent.getStringExtra("com.music.newpunjabisongs.extra.TO_PATH");
                    cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                    trackPending(fromURI);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.music.newpunjabisongs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.music.newpunjabisongs.extra.FROM_URI", fromURI);
                    downloadingIntent.putExtra("com.music.newpunjabisongs.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.music.newpunjabisongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.newpunjabisongs.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cache.isInCache(fromURI)) {
                        String toPath = intent.getStringExtra("com.music.newpunjabisongs.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so listeners
                        // reacting to DOWNLOADED see the item as downloaded.
                        cache.setDownloaded(fromURI, true);
                        boolean autoPlay = intent.getBooleanExtra("com.music.newpunjabisongs.extra.AUTOPLAY",false);
                        cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                // A cancelled PendingIntent just means no playback; the rest of
                                // the bookkeeping still runs.
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    /* play attempt cancelled */
                                }
                            }
                        }
                        // Evaluated before the URI is removed, which would hide it; a result for
                        // the current file counts as busy even when untracked. Example: two
                        // downloads started, count 2; the first result leaves 1 and the
                        // notification stays; the second reaches 0, saves if changed and removes
                        // the notification.
                        boolean wasBusy = isCurrent || pendingDownloads != null && pendingDownloads.contains(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        if (wasBusy) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.music.newpunjabisongs.extra.TO_PATH");
                        // When the result is not for the current file but the current map also
                        // holds the URI, both the block above and this hand-off run.
                        if (filename != null && !filename.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Passes all the downloader's extras on, plus the owning filename, key
                            // and path, so AudioCacheUpdater can record the download in that file;
                            // its SAVED broadcast is handled by AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.music.newpunjabisongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.music.newpunjabisongs.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.music.newpunjabisongs.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.music.newpunjabisongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.music.newpunjabisongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.newpunjabisongs.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cache.isInCache(fromURI)) {
                        long progressBytes = intent.getLongExtra("com.music.newpunjabisongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.music.newpunjabisongs.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.music.newpunjabisongs.extra.TO_PATH");
                        // Keeps only the last path segment, splitting on '/' or else '\\':
                        // "/m/x/song.mp3" gives pos 4 and "song.mp3"; a path with neither keeps
                        // the whole string.
                        int pos = -1;
                        String filePart = "";
                        if (path != null) {
                            pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            filePart = pos >= 0 ? path.substring(pos + 1) : path;
                        }
                        // Byte counts are cast to int for the progress bar, so values beyond
                        // Integer.MAX_VALUE do not map to a correct position.
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Same id as the foreground notification, so this updates it in place.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }
            else if ("com.music.newpunjabisongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.newpunjabisongs.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cache.isInCache(fromURI)) {
                        // Marks the item CANCELLED; for a busy download it also untracks the URI
                        // and releases one count, with the same save and stop at zero as a
                        // finished download.
                        cache.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                        boolean wasBusy = isCurrent || isPending(fromURI);
                        if (wasBusy) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.music.newpunjabisongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.newpunjabisongs.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || cache.isInCache(fromURI)) {
                        // Marks the item ERROR and relays the downloader's message when one is
                        // given, else a plain error broadcast; a busy download is then released
                        // like a cancelled one.
                        cache.setStatus(fromURI, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.music.newpunjabisongs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.music.newpunjabisongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.music.newpunjabisongs.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean wasBusy = isCurrent || isPending(fromURI);
                        if (wasBusy) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. The
     * current map is not changed here; only the pending set and the foreground count are.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.newpunjabisongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.newpunjabisongs.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    String toPath = intent.getStringExtra("com.music.newpunjabisongs.extra.PATH");
                    // Autoplay runs from the extras the updater received, which include those
                    // copied from the original downloader broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                /* play attempt cancelled */
                            }
                        }
                    }
                    // A DOWNLOADED broadcast goes out either way; only a URI still tracked
                    // releases a foreground count.
                    boolean wasBusy = isPending(fromURI);
                    if (wasBusy) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            }
            else if ("com.music.newpunjabisongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.newpunjabisongs.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    boolean wasBusy = isPending(fromURI);
                    if (wasBusy) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.music.newpunjabisongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.music.newpunjabisongs.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    boolean wasBusy = isPending(fromURI);
                    if (wasBusy) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results, both for loads of the current file and for preloads
     * carrying MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.newpunjabisongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.music.newpunjabisongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one and delete its file
                        boolean deleted = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded map takes over as current: merge is called on it with the
                            // old current map as argument, and it is registered under currentFile.
                            // Its source file in app-private storage is deleted in the background,
                            // marked not found so preload skips it, and dropped from the registry.
                            // Example: current "b", preload "a"; afterwards "b" maps to the merged
                            // map and "notfound_a" is set.
                            AudioCacheMap from = getCache(filename);
                            if (from != null) {
                                if (from != null) {
                                    from.deleteListener = deleteListener;
                                    from.statusListener = cacheStatusCallback;
                                    if (from != cache && cache != null) {
                                        from.merge(cache);
                                    }
                                    cache = from;
                                    putCache(currentFile, cache);
                                }
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        // Stamping lastChangeTime makes the merged map count as changed, so the
                        // next save writes it under currentFile.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load result for a file that is no longer current is ignored; otherwise
                        // switchFile adopts the registered map, merging the one used while
                        // loading.
                        if (filename.equals(currentFile)) {
                            switchFile(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.music.newpunjabisongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.FILENAME");
                // Only the load in progress is reported as cancelled; results for other names are
                // ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.music.newpunjabisongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.newpunjabisongs.extra.MERGE_AND_DELETE", false);
                // A missing preload file is remembered so preload skips it next time; a missing
                // current file is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.music.newpunjabisongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.newpunjabisongs.extra.MERGE_AND_DELETE", false);
                // Preload errors are dropped without marking the file, so a later preload tries it
                // again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, acting only on the save in flight; each outcome clears
     * savingFile and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.newpunjabisongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamping lastSaveTime makes hasChanged false until the next status change:
                    // saved at 1500 with the last change at 1000 gives false, and a change at 1600
                    // makes it true again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.music.newpunjabisongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.music.newpunjabisongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.music.newpunjabisongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.music.newpunjabisongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Clients get a ServiceBinder built around this service, through which they reach the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up broadcasting and notifications, the shared download directory, the current map's
     * status callback and the four receivers; receivers are registered only while their field is
     * null, so a second call does not register duplicates.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The downloads go to the app's own music folder, or to its files folder without one.
        File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // A static field, so the directory applies to every AudioCacheMap in the process.
        AudioCacheMap.directory = (musicDir != null ? musicDir : getFilesDir()).getPath();
        // Notification channels exist only from Android O on; the channel is low importance,
        // hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The constructor's map is kept; a missing map or the shared EMPTY map is replaced so
        // updates never land in EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheStatusCallback;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.newpunjabisongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.newpunjabisongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.newpunjabisongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.newpunjabisongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.newpunjabisongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.newpunjabisongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared on registration so a stale name cannot block the first save.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.newpunjabisongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.newpunjabisongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.newpunjabisongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.newpunjabisongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.newpunjabisongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.newpunjabisongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first, so no broadcast reaches code using cache after it is nulled.
     * saveIfChanged still runs with the map in place and registers it for the saver. Detaching the
     * listeners stops the map, which stays in the static registry, from calling into this
     * destroyed service.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * intent and its action must be non-null: both are dereferenced without a check.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.music.newpunjabisongs.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.music.newpunjabisongs.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing name falls back to currentFile; with ONLY_IF_CHANGED true the
            // save runs only if hasChanged, otherwise it always runs.
            String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.music.newpunjabisongs.extra.ONLY_IF_CHANGED", false);
            boolean mustSave = !onlyIfChanged || hasChanged();
            if (mustSave) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.music.newpunjabisongs.AudioCache.action.LOAD_CACHE")) {
            // The same currentFile fallback applies; startLoader then refuses an empty name or one
            // already loading.
            String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        }
        else if (action.equals("com.music.newpunjabisongs.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.music.newpunjabisongs.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.music.newpunjabisongs.extra.FROM_URI");
            // The OVERWRITE extra maps to download's force flag, skipping the already-downloaded
            // check.
            boolean force = intent.getBooleanExtra("com.music.newpunjabisongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.newpunjabisongs.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.music.newpunjabisongs.extra.AUTOPLAY_INTENT");
            // note: ignore result
            download(fromURI, force, autoplay, playIntent);
        }
        else if (action.equals("com.music.newpunjabisongs.AudioCache.action.DELETE")) {
            // A missing key makes deleteDownload return false without doing anything.
            String key = intent.getStringExtra("com.music.newpunjabisongs.extra.FROM_URI");
            deleteDownload(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

}
