package com.music.newpunjabisongs;

final class Audio497265_TrackInfoItemCallback implements com.music.newpunjabisongs.RemoteInfoTask.ResultListener
{
	final Audio497265 owner;
	final AudioItem item;
	
	Audio497265_TrackInfoItemCallback(Audio497265 audio497265, AudioItem audioitem)
	{
		owner = audio497265;
		item = audioitem;
	}
	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the response text in lastBadHtml. Any other code is
		// ignored.
		if (i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
		}
	}
}
