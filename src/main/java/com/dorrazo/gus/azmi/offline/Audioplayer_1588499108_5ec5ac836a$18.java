/*
 * Runnable tied to one AudioItem that opens the same info dialog with no metadata: it closes
 * dialog 3, takes only the title and path from the item, blanks the other fields and shows dialog
 * 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_5ec5ac836a$18 implements Runnable {
    final Audioplayer_1588499108_5ec5ac836a outer;
    final AudioItem item;

    Audioplayer_1588499108_5ec5ac836a$18(Audioplayer_1588499108_5ec5ac836a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1588499108_5ec5ac836a.access$5300(outer);
        // access$5500 runs here before the fields are filled and before trackInfoReady is set,
        // while the TrackInfo listener calls it after both.
        Audioplayer_1588499108_5ec5ac836a.access$5500(outer);
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = this.item.path;
        Audioplayer_1588499108_5ec5ac836a.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
