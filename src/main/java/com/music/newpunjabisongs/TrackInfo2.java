package com.music.newpunjabisongs;

/**
 * The status of a live stream, as its server's /7.html page gives it.
 */
final class TrackInfo2 {
	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	/** Non-zero while the server has a source. */
	final int status;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	final int bitrate;
	private final String streamTitle;

	private TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/** @return The shared instance that stands for no status; callers compare it by identity. */
	static TrackInfo2 empty() {
		return EMPTY;
	}

	/**
	 * @param page A /7.html page: current listeners, status, peak, max, unique listeners, bitrate
	 *            and song title, comma-separated in its body.
	 * @return The status, or null if the page doesn't hold the seven values
	 */
	static TrackInfo2 parse(String page) {
		final String[] values = page.replaceFirst("(?is)^.*<body[^>]*>", "").replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			return new TrackInfo2(number(values[0]), number(values[1]), number(values[2]), number(values[3]), number(values[4]), number(values[5]), values[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int number(String value) {
		return Integer.parseInt(value.trim());
	}

	/** @return The song now playing, never null */
	String getStreamTitle() {
		return streamTitle;
	}
}
