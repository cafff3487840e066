/*
 * Passes a successful RemoteInfoTask result to showTrackInfo along with the track it was built
 * with.
 */
package com.music.newpunjabisongs;

final class TrackInfoItemCallback implements RemoteInfoTask.ResultListener {
	private final Audio462580 music;
	private final AudioItem track;

	TrackInfoItemCallback(Audio462580 music, AudioItem audioItem) {
		this.music = music;
		this.track = audioItem;
	}

	@Override
	public final void onResult(final TrackInfo2 details) {
		this.music.showTrackInfo(this.track, details);
	}

	@Override
	public final void onError(final String html, final int status) {
		// Only statuses -3 and -1 keep the returned HTML; any other error is ignored.
		switch (status) {
		case -3:
		case -1:
			this.music.lastBadHtml = html;
			break;
		}
	}
}
