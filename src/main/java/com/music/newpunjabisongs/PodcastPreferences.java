package com.music.newpunjabisongs;

import android.content.Context;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** @return The player type; streaming is the only one. */
	public static PlayerType getPlayerType(Context context) {
		// The context is not read; every caller gets STREAM.
		return PlayerType.STREAM;
	}
}
