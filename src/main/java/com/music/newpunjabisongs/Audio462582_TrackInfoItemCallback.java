package com.music.newpunjabisongs;

/**
 * Callback for a RemoteInfoTask on one audio item; a result is passed on to the outer object.
 */
final class Audio462582_TrackInfoItemCallback implements RemoteInfoTask.ResultListener {
	final Audio462582 outer;
	final AudioItem item;

	Audio462582_TrackInfoItemCallback(Audio462582 audio, AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info)
	{
		// The item captured at construction is passed back with each result, so the outer object
		// knows which track it concerns.
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String s, int code)
	{
		// Only error codes -3 and -1 record their message; other errors are ignored.
		if ((code == -3) || (code == -1))
			this.outer.lastBadHtml = s;
	}
}
