package com.music.newpunjabisongs;

final class Audio462569$17 implements TrackInfoCallback {
	
	final Audio462569 audio;
	
	final AudioItem val$item;
	
	Audio462569$17(Audio462569 audio, AudioItem item) {
		this.audio = audio;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 before dialog 2 is shown at the end.
		this.audio.removeDialog(3);
		Audio462569.access$5300(this.audio);
		this.audio.trackInfoTitle = this.val$item.title;
		// A null result still opens the info dialog, with empty artist, album and year instead of
		// nulls.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.val$item.description;
		Audio462569.access$5100(this.audio);
		// The flag is set before access$5500 and showDialog(2) run.
		this.audio.showingTrackInfo = true;
		Audio462569.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
