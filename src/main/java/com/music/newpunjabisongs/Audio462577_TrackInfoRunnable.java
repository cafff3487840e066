package com.music.newpunjabisongs;

/**
 * Fallback that shows dialog 2 with only the item's title and description, all other track fields
 * cleared.
 */
final class Audio462577_TrackInfoRunnable implements Runnable {

    final Audio462577 this$0;
    final AudioItem val$item;

    Audio462577_TrackInfoRunnable(Audio462577 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        String s = val$item.description;
        this$0.trackInfoDescription = s;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
