/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.music.newpunjabisongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audio462580 music;

	TrackInfoErrorRunnable(Audio462580 music) {
		this.music = music;
	}

	@Override
	public final void run() {
		this.music.removeDialog(3);
		Toast.makeText(music, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
