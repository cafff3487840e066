package com.music.newpunjabisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map the cache service registered under FILENAME to that app-private file, then
 * reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** It is started with startForegroundService, so each start puts it in the foreground. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started with startForegroundService must call startForeground promptly. It is
		// called here, before the intent waits in the queue.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// A name with no registered map is reported as ERROR, and nothing is written.
		String outcome = "ERROR";
		try {
			if (cache != null) {
				cache.save(this, filename);
				outcome = "SAVED";
			}
		} catch (IOException e) {
			// reported as ERROR
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.music.newpunjabisongs.AudioCacheSaver.broadcast." + outcome)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.music.newpunjabisongs.extra.FILENAME", filename));
	}
}
