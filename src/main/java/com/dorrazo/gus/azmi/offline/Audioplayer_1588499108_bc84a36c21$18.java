/*
 * Does what the track-info listener does when no track info is available: removes dialog 3, takes
 * title and location from the item, blanks artist, album, genre and comment, marks the info dialog
 * shown and shows dialog 2. Unlike that listener, access$5500 runs before the fields are set.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_bc84a36c21$18 implements java.lang.Runnable {
  final Audioplayer_1588499108_bc84a36c21 owner;
  final com.dorrazo.gus.azmi.offline.AudioItem item;

  Audioplayer_1588499108_bc84a36c21$18(Audioplayer_1588499108_bc84a36c21 owner, com.dorrazo.gus.azmi.offline.AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audioplayer_1588499108_bc84a36c21.access$5300(this.owner);
    Audioplayer_1588499108_bc84a36c21.access$5500(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    Audioplayer_1588499108_bc84a36c21.access$5100(this.owner);
    this.owner.infoDialogShown = true;
    this.owner.showDialog(2);
  }
}
