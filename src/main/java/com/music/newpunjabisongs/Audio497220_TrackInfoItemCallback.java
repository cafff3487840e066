/*
 * Passes a RemoteInfoTask result for one item to Audio497220.showTrackInfo, and keeps some error
 * text.
 */
package com.music.newpunjabisongs;

final class Audio497220_TrackInfoItemCallback implements RemoteInfoTask.ResultListener {

    Audio497220_TrackInfoItemCallback(Audio497220 audio_, AudioItem audioItem_) {
        audio = audio_;
        item = audioItem_;
    }

    final Audio497220 audio;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // The html is kept in lastBadHtml only for result codes -3 and -1. Any other code is
        // dropped.
        if (resultCode == -3 || resultCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
