/*
 * Shows the info dialog for one item using only its title and location, with artist, album, genre
 * and comment blanked.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer$18 implements Runnable {

    final Audioplayer this$0;
    final AudioItem   val$item;

    Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        this.val$item = audioitem;

    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer.access$5300(this.this$0);

        // Unlike the track-info listener, this calls access$5500 before the fields are filled, not
        // after access$5100.
        Audioplayer.access$5500(this.this$0);

        this.this$0.infoTitle = val$item.title;

        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = val$item.location;

        Audioplayer.access$5100(this.this$0);

        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
