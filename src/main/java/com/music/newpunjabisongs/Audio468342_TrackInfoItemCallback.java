/*
 * Sends a RemoteInfoTask result for one item to Audio468342.showTrackInfoDialog.
 */
package com.music.newpunjabisongs;

final class Audio468342_TrackInfoItemCallback implements RemoteInfoTask.ResultListener
{
	final Audio468342 outer;
	final AudioItem item;
	Audio468342_TrackInfoItemCallback(Audio468342 audio, AudioItem item)
	{
		super();
		outer = audio;
		this.item = item;
		
	}


	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		outer.showTrackInfoDialog(item, trackInfo);
	}


	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the html in lastHtml. Other codes are ignored.
		if ((code == -3) || (code == -1))
		{
			outer.lastHtml = html;
		}
	}
}
