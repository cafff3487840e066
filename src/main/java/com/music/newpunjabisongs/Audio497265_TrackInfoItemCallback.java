/*
 * Listener for one item's remote lookup: a result goes, with the item, to the owner's
 * showTrackInfo.
 */
package com.music.newpunjabisongs;

final class Audio497265_TrackInfoItemCallback implements com.music.newpunjabisongs.RemoteInfoTask.ResultListener
{
	final Audio497265 owner;
	final AudioItem item;
	
	Audio497265_TrackInfoItemCallback(Audio497265 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Other error codes leave lastBadHtml as it was.
		if (code == -3 || code == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
