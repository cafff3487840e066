package com.music.newpunjabisongs;

/**
 * The callback for the stream info task.
 */
final class Audio497236_TrackInfoDialogCallback implements TrackInfoCallback {
    
    final Audio497236 this$0;
    
    final AudioItem item;
    
    Audio497236_TrackInfoDialogCallback(Audio497236 activity, AudioItem item) { 
        this.this$0 = activity;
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
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // The title and description always come from the item. Only artist, album and year depend
        // on the lookup.
        this.this$0.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result clears the fields to empty strings, so no values from an earlier track
            // are shown.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
    
}
