/*
 * Callback that receives the track info looked up for one item, fills the owner's track-info
 * fields from it and shows dialog 2, after closing dialog 3 and dropping the task.
 */
package com.music.newpunjabisongs;

final class Audio497265_TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio497265 owner;
	
	final AudioItem item;
	
	Audio497265_TrackInfoDialogCallback(Audio497265 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, while
        // title and description come from the item.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
