package com.music.newpunjabisongs;

/**
 * Listener for responses to calls to
 * RemoteInfoTask.ResultListener.
 */
final class Audio497236_TrackInfoItemCallback implements RemoteInfoTask.ResultListener {
    
    final Audio497236 audio;
    
    /**
     * The track this request was made for, fixed at construction.
     */
    final AudioItem item;
    
    Audio497236_TrackInfoItemCallback(Audio497236 activity, AudioItem item) { 
        this.audio = activity;
        this.item = item;
    }
    
    /**
     * Passes the retrieved result for this item on to the activity.
     * @param result The retrieved result.
     */
    @Override
    public final void onResult(TrackInfo2 result) {
        // The bound item is passed along, so the result is shown against the track it was
        // requested for.
        this.audio.showTrackInfo(this.item, result);
    }
    
    /**
     * Keeps the returned text for error codes -3 and -1.
     * @param html The bad HTML as a String.
     * @param error The type of the error.
     */
    @Override
    public final void onError(String html, int error) {
        // The HTML is kept only for error codes -3 and -1. All other errors are ignored.
        if (error == -3 || error == -1) {
            // Only the most recent bad response is kept; each one overwrites the one before it.
            this.audio.lastBadHtml = html;
        }
    }
    
}
