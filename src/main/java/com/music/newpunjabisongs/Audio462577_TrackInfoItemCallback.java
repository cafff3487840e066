package com.music.newpunjabisongs;

final class Audio462577_TrackInfoItemCallback implements RemoteInfoTask.ResultListener {

    final Audio462577 this$0;
    final AudioItem val$item;

    Audio462577_TrackInfoItemCallback(Audio462577 this$0, AudioItem audioitem) {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        this$0.showTrackInfo(val$item, trackInfo2);
    }
    
    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text; every other error is ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
