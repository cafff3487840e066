package com.music.newpunjabisongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio462577_TrackInfoErrorRunnable implements Runnable {

    final Audio462577 this$0;

    Audio462577_TrackInfoErrorRunnable(Audio462577 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        int i = R.string.unable_to_get_track_info;
        Toast.makeText(this$0, 
                i, Toast.LENGTH_LONG).show();
    }
}
