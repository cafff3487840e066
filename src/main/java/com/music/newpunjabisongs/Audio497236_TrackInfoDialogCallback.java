package com.music.newpunjabisongs;

/**
 * The callback for the stream info task.
 */
final class Audio497236_TrackInfoDialogCallback implements TrackInfoCallback {
    
    final Audio497236 audio;
    
    final AudioItem item;
    
    Audio497236_TrackInfoDialogCallback(Audio497236 activity, AudioItem item) { 
        this.audio = activity;
        this.item = item;
    }
    
    /**
     * Callback for the stream info task that handles the
     * actual details of displaying the Track Info dialog.
     * @param trackInfo The TrackInfo object that contains
     * the track information and which can be null.
     */
    @Override
    public final void onTrackInfo(com.music.newpunjabisongs.TrackInfo trackInfo) {
        // Dialog 3 is closed first, in both outcomes, before any field changes.
        this.audio.removeDialog(3);
        // The task has answered, so its reference is dropped.
        this.audio.trackInfoTask = null;
        // The title and description always come from the item. Only artist, album and year depend
        // on the lookup.
        this.audio.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result clears the fields to empty strings, so no values from an earlier track
            // are shown.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast stays blank on this path whatever the result holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // A new result opens the dialog at its top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The pending item is cleared last, just before dialog 2 opens.
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
    }
    
}
