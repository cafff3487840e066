/*
 * Writes the tags read for one item, with its title and description, into Audio497220's track info
 * fields. It then closes dialog 3 and opens dialog 2.
 */
package com.music.newpunjabisongs;

final class Audio497220_TrackInfoDialogCallback implements TrackInfoCallback {

    Audio497220_TrackInfoDialogCallback(Audio497220 audio_, AudioItem audioItem_) {
        audio = audio_;
        item = audioItem_;
    }

    final Audio497220 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings and the dialog still
        // opens.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each new result starts the dialog scrolled to the top.
        audio.trackInfoScrollY = 0;
        // The flag and the cleared trackInfoItem are set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }

}
