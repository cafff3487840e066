/*
 * Fallback that opens dialog 2 for an item without tags. It closes dialog 3 and releases
 * pendingTask and pendingItem first.
 */
package com.music.newpunjabisongs;

final class Audio462576_TrackInfoRunnable implements Runnable
{
	final Audio462576 audio;
	final AudioItem item;

	Audio462576_TrackInfoRunnable(final Audio462576 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		// Only title and description carry data. Artist, album, year and shoutcast are emptied.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
