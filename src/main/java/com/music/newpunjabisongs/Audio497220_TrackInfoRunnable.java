/*
 * Opens the track info dialog for an item without tags. It closes dialog 3 and clears infoTask and
 * trackInfoItem first.
 */
package com.music.newpunjabisongs;

final class Audio497220_TrackInfoRunnable implements Runnable {

    Audio497220_TrackInfoRunnable(Audio497220 audio_, AudioItem audioItem_) {
        audio = audio_;
        item = audioItem_;
    }

    final Audio497220 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoItem = null;
        // The item gives title and description. Artist, album, year and shoutcast are blanked, and
        // scrolling restarts at 0.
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
