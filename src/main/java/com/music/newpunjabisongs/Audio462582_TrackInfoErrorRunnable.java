/*
 * Closes dialog 3 and shows a long toast that the track info could not be got, without changing
 * any info field.
 */
package com.music.newpunjabisongs;

import android.widget.Toast;

final class Audio462582_TrackInfoErrorRunnable implements Runnable {
	final Audio462582 outer;

	Audio462582_TrackInfoErrorRunnable(Audio462582 audio)
	{
		this.outer = audio;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
