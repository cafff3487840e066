/*
 * Runnable that reports a failed track-info lookup: it removes dialog 3 from the owner and shows a
 * long toast with the error message.
 */
package com.music.newpunjabisongs;

import android.widget.Toast;

final class Audio497265_TrackInfoErrorRunnable
    implements Runnable
{
	final Audio497265 owner;
	
	Audio497265_TrackInfoErrorRunnable(Audio497265 audio)
	{
		owner = audio;
	}
    @Override
    public final void run()
    {
        // The progress dialog is closed first.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
