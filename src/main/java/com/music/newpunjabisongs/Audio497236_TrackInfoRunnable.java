package com.music.newpunjabisongs;

final class Audio497236_TrackInfoRunnable implements Runnable {
    
    final Audio497236 this$0;
    
    final AudioItem item;
    
    Audio497236_TrackInfoRunnable(Audio497236 activity, AudioItem item) { 
        this.this$0 = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows the dialog with only the title and description, as the null-info path does.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // Unlike the callback path, the pending item is cleared before the fields are filled in.
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
    
}
