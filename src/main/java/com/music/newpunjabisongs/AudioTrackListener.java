/*
 * Receives the RemoteInfoTask outcome for one AudioItem. A result is passed with that item to
 * outer.showTrackInfo. For error codes -3 and -1 the response text is kept in outer.lastBadHtml,
 * and every other code is ignored.
 */
package com.music.newpunjabisongs;

final class AudioTrackListener implements RemoteInfoTask.ResultListener {
    final Audio468810 outer;
    final AudioItem item;

    AudioTrackListener(Audio468810 audio468810, AudioItem trackInfo) {
        this.outer = audio468810;
        this.item = trackInfo;
    }

    @Override
    public final void onError(String responseData, int code) {
        switch (code) {
            case -3:
            case -1:
                this.outer.lastBadHtml = responseData;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.outer.showTrackInfo(this.item, result);
    }
}
