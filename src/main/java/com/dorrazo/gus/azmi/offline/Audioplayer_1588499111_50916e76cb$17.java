/*
 * Track info callback for one audio item: it removes dialog 3, fills the outer activity's info
 * fields from the item and the TrackInfo, sets trackInfoReady and shows dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499111_50916e76cb$17 implements TrackInfoListener {

    final Audioplayer_1588499111_50916e76cb outer;

    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1588499111_50916e76cb.access$5300(this.outer);
        final Audioplayer_1588499111_50916e76cb activity = this.outer;
        final AudioItem audioItem = this.item;
        // Title and path come from the item rather than the TrackInfo, so they are set even when
        // the lookup returns null.
        activity.infoTitle = audioItem.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = audioItem.path;
        Audioplayer_1588499111_50916e76cb.access$5100(this.outer);
        // trackInfoReady is set before access$5500 and showDialog(2) run, unlike the order in $18.
        this.outer.trackInfoReady = true;
        Audioplayer_1588499111_50916e76cb.access$5500(this.outer);
        this.outer.showDialog(2);
    }

    Audioplayer_1588499111_50916e76cb$17(final Audioplayer_1588499111_50916e76cb outerInstance, final AudioItem item) {
        super();
        this.outer = outerInstance;
        this.item = item;
    }
}
