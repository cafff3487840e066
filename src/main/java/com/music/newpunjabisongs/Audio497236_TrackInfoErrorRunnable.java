/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track info could
 * not be got.
 */
package com.music.newpunjabisongs;

import android.widget.Toast;

final class Audio497236_TrackInfoErrorRunnable implements Runnable {
    
    final Audio497236 audio;
    
    Audio497236_TrackInfoErrorRunnable(Audio497236 activity) { 
        this.audio = activity;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
