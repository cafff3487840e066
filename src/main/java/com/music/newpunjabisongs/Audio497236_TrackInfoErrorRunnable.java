package com.music.newpunjabisongs;

import android.widget.Toast;

final class Audio497236_TrackInfoErrorRunnable implements Runnable {
    
    final Audio497236 this$0;
    
    Audio497236_TrackInfoErrorRunnable(Audio497236 activity) { 
        this.this$0 = activity;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 and shows a long toast. No track info dialog is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
    
}
