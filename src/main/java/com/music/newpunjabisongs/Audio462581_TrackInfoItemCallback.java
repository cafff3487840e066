package com.music.newpunjabisongs;

/**
 * Callback for a now-playing info lookup; passes the result on to the activity,
 * and keeps the error text for some endpoints.
 */
final class Audio462581_TrackInfoItemCallback implements RemoteInfoTask.ResultListener {
	final Audio462581 audio;
	final AudioItem item;

	Audio462581_TrackInfoItemCallback(Audio462581 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 rslt) {
		// The item captured at construction goes back with the result, so the activity can tell
		// which track it belongs to.
		audio.showTrackInfo(item, rslt);
	}

	@Override
	public final void onError(String error, int endpt) {
		// The error text is kept only for endpoints -3 and -1; other errors are ignored.
		if (endpt == -3 || endpt == -1) {
			audio.lastBadHtml = error;
		}
	}
}
