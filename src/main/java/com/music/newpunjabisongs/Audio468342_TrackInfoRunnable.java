/*
 * Opens dialog 2 for an item without reading tags. It closes dialog 3 and drops trackInfoLoader
 * and pendingTrackInfoItem.
 */
package com.music.newpunjabisongs;

final class Audio468342_TrackInfoRunnable implements Runnable
{
	final Audio468342 outer;
	final AudioItem item;
	Audio468342_TrackInfoRunnable(Audio468342 audio, AudioItem item)
	{
		super();
		outer = audio;
		this.item = item;
		
	}


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoLoader = null;
		outer.pendingTrackInfoItem = null;
		// The item supplies title and description. All other info fields are emptied.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
