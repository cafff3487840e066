/*
 * Closes dialog 3 and shows a long toast that the track info could not be got. The info fields
 * stay unchanged.
 */
package com.music.newpunjabisongs;

import android.widget.Toast;

final class Audio468342_TrackInfoErrorRunnable implements Runnable
{
	final Audio468342 outer;
	Audio468342_TrackInfoErrorRunnable(Audio468342 audio)
	{
		super();
		outer = audio;
		
	}


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
