/*
 * Receives the tags read for one audio item and copies them, with the item's own title and
 * description, into the track info fields of Audio462569. It then closes dialog 3 and opens dialog
 * 2 to show them.
 */
package com.music.newpunjabisongs;

final class Audio462569_TrackInfoDialogCallback implements TrackInfoCallback {
	
	final Audio462569 audio;
	
	final AudioItem item;
	
	Audio462569_TrackInfoDialogCallback(Audio462569 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog. AssetInfoTask, for one, passes null when reading
		// the tags fails. Artist, album and year are then blanked, so values from an earlier track
		// are not shown.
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
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// The flag is set before the pending item is cleared and showDialog(2) runs.
		this.audio.showingTrackInfo = true;
		this.audio.trackInfoItem = null;
		this.audio.showDialog(2);
	}
}
