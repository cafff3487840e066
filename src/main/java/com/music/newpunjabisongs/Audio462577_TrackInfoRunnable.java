/*
 * Opens the track info dialog for an item when no tags are available. It closes dialog 3 and
 * clears trackInfoTask and pendingTrackInfoItem.
 */
package com.music.newpunjabisongs;

final class Audio462577_TrackInfoRunnable implements Runnable {

    final Audio462577 audio;
    final AudioItem item;

    Audio462577_TrackInfoRunnable(Audio462577 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        // The item supplies title and description. Artist, album, year and shoutcast are blanked,
        // and the view starts scrolled to the top.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
