/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got. None of the track
 * info fields are touched.
 */
package com.music.newpunjabisongs;

import android.widget.Toast;

final class Audio462569_TrackInfoErrorRunnable implements Runnable {
	
	final Audio462569 audio;
	
	Audio462569_TrackInfoErrorRunnable(Audio462569 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
