/*
 * Forwards a RemoteInfoTask's result for one item to Audio462577.showTrackInfo, and keeps some
 * error text.
 */
package com.music.newpunjabisongs;

final class Audio462577_TrackInfoItemCallback implements RemoteInfoTask.ResultListener {

    final Audio462577 audio;
    final AudioItem item;

    Audio462577_TrackInfoItemCallback(Audio462577 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        audio.showTrackInfo(item, trackInfo2);
    }
    
    @Override
    public final void onError(String html, int code) {
        // The html is saved in lastBadHtml only for codes -3 and -1. Other codes change nothing.
        if (code == -3 || code == -1)
            audio.lastBadHtml = html;
    }
}
