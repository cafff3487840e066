package com.music.newpunjabisongs;

/**
 * Receives the tags of a track file, on the main thread.
 */
interface TrackInfoCallback {
	/** @param info The tags, or null if the file couldn't be read */
	void onTrackInfo(TrackInfo info);
}
