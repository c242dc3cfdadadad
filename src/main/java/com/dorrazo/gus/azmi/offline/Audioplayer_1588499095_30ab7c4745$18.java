/*
 * Runnable that shows an item's info without track details. It removes dialog 3 and sets only the
 * title and description from the item, leaving every other info field empty, then sets showingInfo
 * and shows dialog 2. Unlike the track-info callback, it runs both player helpers before filling
 * the fields.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499095_30ab7c4745$18
implements Runnable {
    final Audioplayer_1588499095_30ab7c4745 player;
    final AudioItem item;

    Audioplayer_1588499095_30ab7c4745$18(Audioplayer_1588499095_30ab7c4745 player2, AudioItem audioItem) {
        this.player = player2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1588499095_30ab7c4745.access$5300(player);
        Audioplayer_1588499095_30ab7c4745.access$5500(player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1588499095_30ab7c4745.access$5100(player);
        this.player.showingInfo = true;
        this.player.showDialog(2);
    }
}
