package com.music.newpunjabisongs;

/**
 * Fills the track info fields from the result and shows dialog 2, closing dialog 3 first.
 */
final class Audio462582$17 implements TrackInfoCallback {
	final Audio462582 outer;
	final AudioItem item;

	Audio462582$17(Audio462582 audio, AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.outer.removeDialog(3);
		Audio462582.access$5300(this.outer);
		this.outer.infoTitle = this.item.title;
		// A null result still opens the dialog, with album, artist and genre left empty so stale
		// values from an earlier track are not shown.
		if (info != null)
		{
			this.outer.infoAlbum = info.album;
			this.outer.infoArtist = info.artist;
			this.outer.infoGenre = info.genre;
		}
		else
		{
			this.outer.infoAlbum = "";
			this.outer.infoArtist = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Audio462582.access$5100(this.outer);
		this.outer.trackInfoShown = true;
		Audio462582.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
