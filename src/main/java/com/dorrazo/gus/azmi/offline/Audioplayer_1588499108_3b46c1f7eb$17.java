/*
 * Sets the outer object's current-track fields when track info for one AudioItem arrives: it
 * removes dialog 3, takes the URL and author from the item and the title, artist and album from
 * the info, then marks a current track and shows dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_3b46c1f7eb$17 implements TrackInfoListener {
  final AudioItem item$;
  final Audioplayer_1588499108_3b46c1f7eb this$0;
  Audioplayer_1588499108_3b46c1f7eb$17(final Audioplayer_1588499108_3b46c1f7eb this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item$ = item;
  }
  /*
   * @see
   * com.dorrazo.gus.azmi.offline.TrackInfoListener#onTrackInfo(com.dorrazo.gus.azmi.
   * offline.TrackInfo)
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audioplayer_1588499108_3b46c1f7eb.access$5300(this$0);
    this$0.currentUrl = item$.url;
    // A null trackInfo still counts as a track, with its three text fields set to empty strings.
    if(trackInfo != null) {
      this$0.currentTitle = trackInfo.title;
      this$0.currentArtist = trackInfo.artist;
      this$0.currentAlbum = trackInfo.album;
    } else {
      this$0.currentTitle = "";
      this$0.currentArtist = "";
      this$0.currentAlbum = "";
    }
    // The description is always cleared, whatever the info holds.
    this$0.currentDescription = "";
    this$0.currentAuthor = item$.author;
    Audioplayer_1588499108_3b46c1f7eb.access$5100(this$0);
    this$0.hasCurrentTrack = true;
    // access$5500 runs here only after hasCurrentTrack has been set to true.
    Audioplayer_1588499108_3b46c1f7eb.access$5500(this$0);
    this$0.showDialog(2);
  }
}
