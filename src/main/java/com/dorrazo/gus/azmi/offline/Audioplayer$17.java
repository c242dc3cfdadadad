/*
 * Fills the player's info fields for one item when track info arrives. It closes dialog 3, copies
 * title and location from the item, and takes artist, album and genre from the result. It then
 * marks track info as showing and opens dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer$17 implements TrackInfoListener {

    final Audioplayer this$0;
    final AudioItem   val$item;

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        this.val$item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer.access$5300(this.this$0);

        this.this$0.infoTitle = val$item.title;

        // A null result still opens the dialog. Artist, album and genre are then overwritten with
        // empty strings, so values from an earlier track never show.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }

        this.this$0.infoComment = "";
        this.this$0.infoLocation = val$item.location;

        Audioplayer.access$5100(this.this$0);

        this.this$0.showingTrackInfo = true;
        Audioplayer.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
