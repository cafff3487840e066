package com.music.newpunjabisongs;

/**
 * The switches of the audio cache: tracks may be downloaded and kept, and downloads left queued are
 * started again.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	public static boolean isCacheEnabled() {
		// Always true, so this switch never turns the cache off.
		return true;
	}

	public static boolean isAutoDownload() {
		return true;
	}
}
