/*
 * Runnable that shows the track info dialog for an item without looked-up details. It removes
 * dialog 3, then sets only the title and description from the item and clears artist, album, year
 * and shoutcast. It then sets showingTrackInfo and shows dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499095_da77b66f25$18 implements Runnable {
   final Audioplayer_1588499095_da77b66f25 player;
   final AudioItem item;

   Audioplayer_1588499095_da77b66f25$18(Audioplayer_1588499095_da77b66f25 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run() {
      this.player.removeDialog(3);
      Audioplayer_1588499095_da77b66f25.access$5300(this.player);
      // Unlike the TrackInfoListener path, this helper is called before the fields are filled in.
      Audioplayer_1588499095_da77b66f25.access$5500(this.player);
      this.player.trackInfoTitle = this.item.title;
      this.player.trackInfoArtist = this.player.trackInfoAlbum = this.player.trackInfoYear = this.player.trackInfoShoutcast = "";
      this.player.trackInfoDescription = this.item.description;
      Audioplayer_1588499095_da77b66f25.access$5100(this.player);
      this.player.showingTrackInfo = true;
      this.player.showDialog(2);
   }
}
