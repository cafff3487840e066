package com.music.newpunjabisongs;

/**
 * One entry of the audio cache index: whether the URI's file is downloaded, its file name in the
 * cache folder, an int kept with it (a size or a play position) and its state.
 */
public class CacheItem {

	/** The download states, and the play states that the screens set. */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean downloaded;
	public String fileName = "";
	public int size;
	/**
	 * A new item stays NONE until a download or a screen sets another state.
	 */
	public CacheState state = CacheState.NONE;

	/** @return A new item: not downloaded, no file name, state NONE. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
