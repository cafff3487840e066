package com.music.newpunjabisongs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a bundled or remote track file. Each tag is null if the file doesn't hold it.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	/** Reads the tags of a retriever whose data source is set. */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
