package com.music.newpunjabisongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track; the descriptor is closed when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		final AssetFileDescriptor afd = params[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length are needed because the descriptor can point into a
			// larger file, which would otherwise be read whole.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e) {
			// A source the retriever cannot read gives null, which the callback receives like any
			// other result.
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException ignored) {
				// Nothing more to free.
			}
			try {
				afd.close();
			}
			catch (IOException ignored) {
				// Nothing more to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
