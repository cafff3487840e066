package com.music.newpunjabisongs;

/**
 * Fills the track info fields from the result and shows dialog 2, closing dialog 3 first.
 */
final class Audio462582_TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio462582 outer;
	final AudioItem item;

	Audio462582_TrackInfoDialogCallback(Audio462582 audio, AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.outer.removeDialog(3);
		// The task has answered, so its reference is dropped.
		this.outer.trackInfoTask = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with album, artist and year left empty so stale
		// values from an earlier track are not shown.
		if (info != null)
		{
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoYear = info.year;
		}
		else
		{
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoYear = "";
		}
		// Always blank on this path, whatever the result holds.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// Cleared after the fields are set, just before dialog 2 is shown.
		this.outer.pendingItem = null;
		this.outer.showDialog(2);
	}
}
