package com.music.newpunjabisongs;

import android.widget.Toast;

/**
 * Dismisses the pending dialog and reports that the track info could not be loaded.
 */
final class Audio462581_TrackInfoErrorRunnable implements Runnable {
	final Audio462581 audio;

	Audio462581_TrackInfoErrorRunnable(Audio462581 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The pending dialog is removed before the toast so it does not stay open after the
		// failure.
		audio.removeDialog(3);
		// No track-info field is changed; only the message is shown.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
