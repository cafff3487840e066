/*
 * Routes the outcome of a RemoteInfoTask for one item back to Audio462569; a result goes straight
 * to showTrackInfo.
 */
package com.music.newpunjabisongs;

final class Audio462569_TrackInfoItemCallback implements RemoteInfoTask.ResultListener {
	
	final Audio462569 audio;
	
	final AudioItem item;
	
	Audio462569_TrackInfoItemCallback(Audio462569 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		this.audio.showTrackInfo(this.item, trackInfo);
	}
	
	@Override
	public final void onError(String lastBadHtml, int code) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml. Any other code is dropped
		// without effect.
		switch (code) {
			case -3:
			case -1:
				this.audio.lastBadHtml = lastBadHtml;
				return;
		}
	}
}
