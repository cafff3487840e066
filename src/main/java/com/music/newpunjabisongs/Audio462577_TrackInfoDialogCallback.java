package com.music.newpunjabisongs;

final class Audio462577_TrackInfoDialogCallback implements TrackInfoCallback {
    
    final Audio462577 this$0;
    final AudioItem item;

    Audio462577_TrackInfoDialogCallback(Audio462577 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        String s;
        String s1;
        String s2;
        // With no track info, artist, album and year are set to empty strings so values from a
        // previous track are not shown.
        if(trackInfo != null)
        {
            
            s = trackInfo.artist;
            this$0.trackInfoArtist = s;
            
            s1 = trackInfo.album;
            this$0.trackInfoAlbum = s1;
            	
            s2 = trackInfo.year;
            this$0.trackInfoYear = s2;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever the track info contains.
        String s3 = "";
        this$0.trackInfoShoutcast = s3;
       	String s4 = item.description;
        this$0.trackInfoDescription = s4;
        this$0.trackInfoScrollY = 0;
        boolean flag = true;
        this$0.showingTrackInfo = flag;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }
}
