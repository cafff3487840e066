/*
 * Runnable that closes dialog 3, drops the activity's track-info task and pending item, then shows
 * dialog 2 with only the item's title and description, every other field blank.
 */
package com.music.newpunjabisongs;

final class Audio497236_TrackInfoRunnable implements Runnable {
    
    final Audio497236 audio;
    
    final AudioItem item;
    
    Audio497236_TrackInfoRunnable(Audio497236 activity, AudioItem item) { 
        this.audio = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        // Unlike the callback path, the pending item is cleared before the fields are filled in.
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0 for each track shown, so an offset kept from an earlier
        // track is not reused.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
    
}
