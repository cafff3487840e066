package com.music.newpunjabisongs;

/**
 * Routes remote info results for one item back to the activity.
 */
final class Audio468342_TrackInfoItemCallback implements RemoteInfoTask.ResultListener
{
	final Audio468342 outer;
	final AudioItem item;
	Audio468342_TrackInfoItemCallback(Audio468342 paramAudio, AudioItem paramAudioItem)
	{
		super();
		outer = paramAudio;
		item = paramAudioItem;
		
	}


	@Override
	public final void onResult(TrackInfo2 paramTrackInfo2)
	{
		outer.showTrackInfoDialog(item, paramTrackInfo2);
	}


	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 keep the text in lastHtml. Other error codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
		{
			outer.lastHtml = paramString;
		}
	}
}
