package com.music.newpunjabisongs;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** @return The time as "m:ss", or "h:mm:ss" from one hour on; "0:00" for a negative time */
	public static String format(int millis) {
		final int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
