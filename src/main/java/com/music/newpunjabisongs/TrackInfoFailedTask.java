/*
 * Runnable that closes dialog 3 on outer and shows a long toast saying the track info could not be
 * fetched.
 */
package com.music.newpunjabisongs;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Audio468810 outer;

    TrackInfoFailedTask(Audio468810 audio468810) {
        this.outer = audio468810;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
