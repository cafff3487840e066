package com.music.newpunjabisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for another index file, AUDIO_CACHE_FILENAME: its item KEY gets the file
 * named by PATH, the downloaded flag and state DOWNLOADED, and the file is saved. The map registered
 * under that name is used, else the stored one, else a new one. It reports SAVED or ERROR, echoing
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.music.newpunjabisongs.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/** It is started with startForegroundService, so each start puts it in the foreground. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String outcome = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				// A registered map is changed in place, so its users see the update. Only without
				// one is the file read or a new map made.
				cache = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename)
						: new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			// Only the file name is kept, since getFilePath rebuilds the path from the cache
			// folder.
			cache.setFilename(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// A new map is saved too, which creates the file.
			cache.save(this, filename);
		} catch (IOException e) {
			outcome = "ERROR";
		}
		// The whole request is sent back, so the receiver can act on AUTOPLAY and AUTOPLAY_INTENT.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.music.newpunjabisongs.AudioCacheUpdater.broadcast." + outcome)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
