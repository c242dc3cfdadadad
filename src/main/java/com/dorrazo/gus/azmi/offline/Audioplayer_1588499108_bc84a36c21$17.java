/*
 * Fills the owner's info fields for one item once track info arrives, then shows dialog 2 after
 * removing dialog 3. Title and location come from the item, artist, album and genre from the track
 * info, and the comment is always blank. The owner's access$5300, access$5100 and access$5500 run
 * around these assignments in that order.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_bc84a36c21$17 implements TrackInfoListener {
  final Audioplayer_1588499108_bc84a36c21 owner;
  final AudioItem item;

  Audioplayer_1588499108_bc84a36c21$17(Audioplayer_1588499108_bc84a36c21 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    Audioplayer_1588499108_bc84a36c21.access$5300(this.owner);
    this.owner.infoTitle = this.item.title;
    // A null result blanks the three fields instead of keeping the previous item's values.
    if(trackInfo!=null) {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoGenre = trackInfo.genre;
    } else {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    Audioplayer_1588499108_bc84a36c21.access$5100(this.owner);
    this.owner.infoDialogShown = true;
    Audioplayer_1588499108_bc84a36c21.access$5500(this.owner);
    this.owner.showDialog(2);
    return;
  }
}
