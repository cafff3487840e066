/*
 * Fills Audio462576's track info fields from the tags read for an item, plus the item's title and
 * description. It then replaces dialog 3 with dialog 2.
 */
package com.music.newpunjabisongs;

final class Audio462576_TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio462576 audio;
	final AudioItem item;

	Audio462576_TrackInfoDialogCallback(final Audio462576 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank but still shows the dialog.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// shoutcast is blanked in both cases, since this path has no stream text.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The info dialog opens at its top.
		audio.trackInfoScrollY = 0;
		// The flag and the cleared pendingItem are set before showDialog(2) is called.
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
