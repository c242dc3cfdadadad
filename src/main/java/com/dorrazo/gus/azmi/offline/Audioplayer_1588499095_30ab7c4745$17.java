/*
 * Track-info callback for one item. It removes dialog 3 and fills the player's info fields: title
 * and description come from the item, while artist, album and year come from the result, or are
 * empty strings when the result is null. The comment field is always cleared. Finally it sets
 * showingInfo and shows dialog 2, with the player's helper calls made in a fixed order around the
 * field updates.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499095_30ab7c4745$17
implements TrackInfoListener {
    final Audioplayer_1588499095_30ab7c4745 player;
    final AudioItem item;

    Audioplayer_1588499095_30ab7c4745$17(Audioplayer_1588499095_30ab7c4745 player2, AudioItem audioItem) {
        this.player = player2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1588499095_30ab7c4745.access$5300(player);
        this.player.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoYear = trackInfo.year;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        Audioplayer_1588499095_30ab7c4745.access$5100(player);
        this.player.showingInfo = true;
        Audioplayer_1588499095_30ab7c4745.access$5500(player);
        this.player.showDialog(2);
    }
}
