package com.music.newpunjabisongs;

/**
 * Fallback that shows the item's title and description in dialog 2 with every other field cleared.
 */
final class Audio462582$18 implements Runnable {
	final Audio462582 outer;
	final AudioItem item;

	Audio462582$18(Audio462582 audio, AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio462582.access$5300(this.outer);
		Audio462582.access$5500(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoAlbum = "";
		this.outer.infoArtist = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		Audio462582.access$5100(this.outer);
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
	}
}
