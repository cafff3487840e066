/*
 * Sets Audio468342's track info fields from the tags read for one item and from the item's title
 * and description. It then closes dialog 3 and opens dialog 2.
 */
package com.music.newpunjabisongs;

final class Audio468342_TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio468342 outer;
	final AudioItem item;
	Audio468342_TrackInfoDialogCallback(Audio468342 audio, AudioItem item)
	{
		super();
		outer = audio;
		this.item = item;
		
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoLoader = null;
		// Both branches set the same fields in the same order; only artist, album and year differ.
		// A change to one branch must be made in the other.
		if (trackInfo != null)
		{
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.pendingTrackInfoItem = null;
			outer.showDialog(2);
			return;
		}
		// Null result: the dialog still opens, with blank artist, album and year.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
