/*
 * Closes dialog 3 and puts up a long toast that the track info could not be got. No fields change.
 */
package com.music.newpunjabisongs;

import android.widget.Toast;

final class Audio462576_TrackInfoErrorRunnable implements Runnable
{
	final Audio462576 audio;

	Audio462576_TrackInfoErrorRunnable(final Audio462576 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
