package com.music.newpunjabisongs;

/**
 * Callback that fills in the track info fields and shows the track info dialog.
 */
final class Audio462581_TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio462581 audio;
	final AudioItem item;

	Audio462581_TrackInfoDialogCallback(Audio462581 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo rslt) {

		// Dialog 3 is removed before dialog 2, the track info dialog, is shown at the end.
		audio.removeDialog(3);
		// The task has answered, so its reference is dropped.
		audio.trackInfoTask = null;

		audio.trackInfoTitle = item.title;

		// The result may be null; then the track info fields are cleared.
		if (rslt != null) {
			audio.trackInfoArtist = rslt.artist;
			audio.trackInfoAlbum = rslt.album;
			audio.trackInfoYear = rslt.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared, whatever the lookup returned.
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;
		// The dialog opens at its top.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		// gettingTrackInfo is cleared just before the dialog is shown, after every field is set.
		audio.gettingTrackInfo = null;

		audio.showDialog(2);
	}
}
