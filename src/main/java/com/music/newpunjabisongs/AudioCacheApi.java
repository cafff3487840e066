package com.music.newpunjabisongs;

/**
 * What the audio cache offers its clients: downloads of remote tracks for offline play, and the
 * per-URI index of them.
 */
public interface AudioCacheApi {

	/** Told of each change of an item of the cache. */
	interface StatusListener {
		/**
		 * Called once per change with the state after it, so several changes in a row give several
		 * calls.
		 */
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}

	/** @return true if the URI is queued, already downloading, or already in the cache. */
	boolean downloadFile(String fromURI);

	/**
	 * Takes the same URI that downloadFile was given.
	 */
	void cancelDownload(String fromURI);

	/** @return true if the delete of the downloaded file was started or the file is already gone. */
	boolean deleteDownload(String key);

	String getCacheDirectory();

	CacheItem getItem(String key);

	boolean isInCache(String key);

	boolean isDownloaded(String key);

	/** @return The path of the file of the URI key, or of a file name of the cache. */
	String getFilePath(String key);

	/** @return The path the file of the URI key has while it downloads. */
	String getPartialPath(String key);
}
