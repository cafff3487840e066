/*
 * Receives track details and fills the track-info fields of the Audio462580 instance from the
 * stored track and those details, then replaces dialog 3 with dialog 2. When details is null,
 * artist, album and year are set to empty strings instead.
 */
package com.music.newpunjabisongs;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	private final Audio462580 music;
	private final AudioItem track;

	TrackInfoDialogCallback(Audio462580 music, AudioItem audioItem) {
		this.music = music;
		this.track = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo details) {
		this.music.removeDialog(3);
		this.music.pendingLoader = null;
		this.music.trackInfoTitle = this.track.title;
		if (details != null) {
			this.music.trackInfoArtist = details.artist;
			this.music.trackInfoAlbum = details.album;
			this.music.trackInfoYear = details.year;
		} else {
			this.music.trackInfoArtist = "";
			this.music.trackInfoAlbum = "";
			this.music.trackInfoYear = "";
		}
		this.music.trackInfoShoutcast = "";
		this.music.trackInfoDescription = this.track.description;
		this.music.trackInfoScrollY = 0;
		this.music.trackInfoShowing = true;
		// Both pending fields are null by the time dialog 2 is shown.
		this.music.pendingItem = null;
		this.music.showDialog(2);
	}
}
