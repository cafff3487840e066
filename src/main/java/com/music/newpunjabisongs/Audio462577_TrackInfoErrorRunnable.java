/*
 * Closes dialog 3 and shows a long toast that the track info could not be got. The info fields
 * keep their old values.
 */
package com.music.newpunjabisongs;

import android.widget.Toast;

final class Audio462577_TrackInfoErrorRunnable implements Runnable {

    final Audio462577 audio;

    Audio462577_TrackInfoErrorRunnable(Audio462577 audio) {
        super();
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, 
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
