/*
 * Opens the track info dialog for an item without reading any tags. Title and description come
 * from the item, and the other fields are blanked.
 */
package com.music.newpunjabisongs;

final class Audio462569_TrackInfoRunnable implements Runnable {
	
	final Audio462569 audio;
	
	final AudioItem item;
	
	Audio462569_TrackInfoRunnable(Audio462569 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// The task and the pending item are both cleared here, as the tag callback does after a
		// result. The dialog is reset to scroll from the top.
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
