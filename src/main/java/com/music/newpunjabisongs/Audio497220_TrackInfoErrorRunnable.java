/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got. No track info
 * field is changed.
 */
package com.music.newpunjabisongs;

import android.widget.Toast;

final class Audio497220_TrackInfoErrorRunnable implements Runnable {

    Audio497220_TrackInfoErrorRunnable(Audio497220 audio_) {
        audio = audio_;
    }

    final Audio497220 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
