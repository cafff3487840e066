/*
 * Callback that ends a track info lookup by closing dialog 3, clearing trackInfoTask and
 * pendingItem, and opening dialog 2. Artist, album and year come from the result, title and
 * description come from the item, and the scroll position is reset before the dialog shows.
 */
package com.music.newpunjabisongs;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio468810 outer;
    final AudioItem item;

    TrackInfoLoadedListener(Audio468810 audio468810, AudioItem trackInfo) {
        this.outer = audio468810;
        this.item = trackInfo;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // instead of left over from an earlier track.
        if (result != null) {
            this.outer.trackInfoArtist = result.artist;
            this.outer.trackInfoAlbum = result.album;
            this.outer.trackInfoYear = result.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
