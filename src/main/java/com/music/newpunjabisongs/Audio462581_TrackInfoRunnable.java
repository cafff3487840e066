package com.music.newpunjabisongs;

/**
 * Shows the track info dialog with empty track details.
 */
final class Audio462581_TrackInfoRunnable implements Runnable {

   final Audio462581 audio;
   final AudioItem item;

   Audio462581_TrackInfoRunnable(Audio462581 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same steps as the info callback, but with no lookup result, so every detail except title
      // and description is blank.
      audio.removeDialog(3);
      // Both references are cleared before the fields are set. The callback clears
      // gettingTrackInfo only at the end, with the same final state.
      audio.trackInfoTask = null;
      audio.gettingTrackInfo = null;

      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      // Opens the dialog at its top.
      audio.trackInfoScrollY = 0;

      // Set before showDialog so the dialog is built with showingTrackInfo already true.
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
