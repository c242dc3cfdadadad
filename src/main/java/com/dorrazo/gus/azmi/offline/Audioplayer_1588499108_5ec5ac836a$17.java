/*
 * Track-info listener tied to one AudioItem: when the info arrives it closes dialog 3, fills the
 * outer player's info fields from the item and the TrackInfo, marks them ready and then shows
 * dialog 2, so the fields are set before the dialog reads them.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_5ec5ac836a$17 implements TrackInfoListener {
    final Audioplayer_1588499108_5ec5ac836a outer;
    final AudioItem item;

    Audioplayer_1588499108_5ec5ac836a$17(Audioplayer_1588499108_5ec5ac836a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1588499108_5ec5ac836a.access$5300(outer);
        outer.infoTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year, so the dialog never shows values left
        // from an earlier track.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = this.item.path;
        Audioplayer_1588499108_5ec5ac836a.access$5100(outer);
        // The ready flag is set only after every info field is filled, and before access$5500 and
        // showDialog.
        outer.trackInfoReady = true;
        Audioplayer_1588499108_5ec5ac836a.access$5500(outer);
        outer.showDialog(2);
    }
}
