/*
 * Handles a track info lookup for one item. It removes dialog 3, fills the player's track info
 * fields from the item and the result, sets showingTrackInfo, and then shows dialog 2. The fields
 * are set before showDialog(2) is called.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499095_da77b66f25$17 implements TrackInfoListener {
   final Audioplayer_1588499095_da77b66f25 player;
   final AudioItem item;

   Audioplayer_1588499095_da77b66f25$17(Audioplayer_1588499095_da77b66f25 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.player.removeDialog(3);
      Audioplayer_1588499095_da77b66f25.access$5300(this.player);
      this.player.trackInfoTitle = this.item.title;
      // With no result, artist, album and year become empty strings, while the title and
      // description still come from the item.
      if (trackInfo != null) {
         this.player.trackInfoArtist = trackInfo.artist;
         this.player.trackInfoAlbum = trackInfo.album;
         this.player.trackInfoYear = trackInfo.year;
      } else {
         this.player.trackInfoArtist = this.player.trackInfoAlbum = this.player.trackInfoYear = "";
      }

      // The shoutcast field is always cleared for this kind of item.
      this.player.trackInfoShoutcast = "";
      this.player.trackInfoDescription = this.item.description;
      Audioplayer_1588499095_da77b66f25.access$5100(this.player);
      this.player.showingTrackInfo = true;
      Audioplayer_1588499095_da77b66f25.access$5500(this.player);
      this.player.showDialog(2);
   }
}
