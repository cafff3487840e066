/*
 * Runnable that shows dialog 2 for an item with no looked-up data: title and description come from
 * the item, while artist, album, year and shoutcast are blank.
 */
package com.music.newpunjabisongs;

final class Audio497265_TrackInfoRunnable
    implements Runnable
{
	final Audio497265 owner;
	final AudioItem item;
	
	Audio497265_TrackInfoRunnable(Audio497265 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
    @Override
    public final void run()
    {
        // The task and pending item are cleared before the fields are set.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
