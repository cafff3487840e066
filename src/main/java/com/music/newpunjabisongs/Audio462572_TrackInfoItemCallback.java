/*
 * Passes a RemoteInfoTask result for one item on to Audio462572.showTrackInfo, and keeps some
 * error text.
 */
package com.music.newpunjabisongs;

final class Audio462572_TrackInfoItemCallback implements RemoteInfoTask.ResultListener
{
	final Audio462572 audio;
	final AudioItem item;

	Audio462572_TrackInfoItemCallback(final Audio462572 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String errorString, final int response) {
		// Only response codes -3 and -1 save the error string in lastBadHtml. Other codes are
		// ignored.
		if (response == -3 || response == -1) {
			audio.lastBadHtml = errorString;
		}
	}
}
