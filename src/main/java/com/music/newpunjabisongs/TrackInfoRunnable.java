/*
 * Shows the track-info dialog using only the track's title and description, with artist, album,
 * year and shoutcast blank. Before setting the fields, it closes dialog 3 and clears the pending
 * loader and item.
 */
package com.music.newpunjabisongs;

final class TrackInfoRunnable implements Runnable {
	private final Audio462580 music;
	private final AudioItem track;

	TrackInfoRunnable(Audio462580 music, AudioItem audioItem) {
		this.music = music;
		this.track = audioItem;
	}

	@Override
	public final void run() {
		this.music.removeDialog(3);
		this.music.pendingLoader = null;
		this.music.pendingItem = null;
		this.music.trackInfoTitle = this.track.title;
		this.music.trackInfoArtist = "";
		this.music.trackInfoAlbum = "";
		this.music.trackInfoYear = "";
		this.music.trackInfoShoutcast = "";
		this.music.trackInfoDescription = this.track.description;
		// Scroll position starts at 0 each time the dialog is filled here.
		this.music.trackInfoScrollY = 0;
		this.music.trackInfoShowing = true;
		this.music.showDialog(2);
	}
}
