package com.music.newpunjabisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private index file FILENAME into a new map and registers it with the cache service
 * under that name, then reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.music.newpunjabisongs.extra.FILENAME");
		String outcome = "LOADED";
		try {
			AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
		} catch (FileNotFoundException e) {
			outcome = "FILE_NOT_FOUND";
		} catch (IOException e) {
			outcome = "ERROR";
		}
		// putExtras copies the whole request, so receivers get FILENAME and MERGE_AND_DELETE back
		// with the outcome.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.music.newpunjabisongs.AudioCacheLoader.broadcast." + outcome)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
