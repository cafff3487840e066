/*
 * Copies the tags read for one item into Audio462577's track info fields, with the item's title
 * and description. It then closes dialog 3, clears the running task and pending item, and opens
 * dialog 2.
 */
package com.music.newpunjabisongs;

final class Audio462577_TrackInfoDialogCallback implements TrackInfoCallback {
    
    final Audio462577 audio;
    final AudioItem item;

    Audio462577_TrackInfoDialogCallback(Audio462577 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result does not stop the dialog. Artist, album and year are set to empty strings,
        // so the fields never keep an older track's values.
        if(trackInfo != null)
        {
            
            audio.trackInfoArtist = trackInfo.artist;
            
            audio.trackInfoAlbum = trackInfo.album;
            	
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // shoutcast is emptied on both paths, and the scroll position restarts at 0.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // These are set before showDialog(2) runs.
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
