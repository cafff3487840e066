/*
 * Opens dialog 2 for an item with no tags read. It first closes dialog 3 and clears trackInfoTask
 * and pendingItem on Audio462582.
 */
package com.music.newpunjabisongs;

final class Audio462582_TrackInfoRunnable implements Runnable {
	final Audio462582 outer;
	final AudioItem item;

	Audio462582_TrackInfoRunnable(Audio462582 audio, AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingItem = null;
		// Title and description come from the item. Album, artist, year and shoutcast are emptied,
		// and the scroll restarts at 0.
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
