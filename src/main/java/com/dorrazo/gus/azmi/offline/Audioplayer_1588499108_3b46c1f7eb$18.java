/*
 * Sets the outer object's current track from one AudioItem without any track info: the URL and
 * author come from the item, every other text field is emptied, and dialog 3 is replaced by dialog
 * 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_3b46c1f7eb$18 implements Runnable {
  final AudioItem item$;
  final Audioplayer_1588499108_3b46c1f7eb this$0;
  Audioplayer_1588499108_3b46c1f7eb$18(final Audioplayer_1588499108_3b46c1f7eb this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item$ = item;
  }
  /*
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1588499108_3b46c1f7eb.access$5300(this$0);
    // Here access$5500 runs before the fields are set and before hasCurrentTrack becomes true, in
    // contrast to the track-info listener.
    Audioplayer_1588499108_3b46c1f7eb.access$5500(this$0);
    this$0.currentUrl = item$.url;
    this$0.currentTitle = "";
    this$0.currentArtist = "";
    this$0.currentAlbum = "";
    this$0.currentDescription = "";
    this$0.currentAuthor = item$.author;
    Audioplayer_1588499108_3b46c1f7eb.access$5100(this$0);
    this$0.hasCurrentTrack = true;
    this$0.showDialog(2);
  }
}
