package com.music.newpunjabisongs;

import android.widget.Toast;

final class Audio468342_TrackInfoErrorRunnable implements Runnable
{
	final Audio468342 outer;
	Audio468342_TrackInfoErrorRunnable(Audio468342 paramAudio)
	{
		super();
		outer = paramAudio;
		
	}


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
