/*
 * Runnable that closes dialog 3, clears the pending task and item, and opens dialog 2. The track
 * info fields are filled only from the item's title and description, with artist, album, year and
 * shoutcast blanked and the scroll position reset to the top.
 */
package com.music.newpunjabisongs;

final class ResetTrackInfoTask implements Runnable {
    final Audio468810 outer;
    final AudioItem item;

    ResetTrackInfoTask(Audio468810 audio468810, AudioItem trackInfo) {
        this.outer = audio468810;
        this.item = trackInfo;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
