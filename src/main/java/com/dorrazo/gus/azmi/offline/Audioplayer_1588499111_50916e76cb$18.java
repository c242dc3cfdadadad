/*
 * Runnable for one audio item that removes dialog 3, fills the outer info fields with only the
 * item's title and path, blanks artist, album, genre and comment, sets trackInfoReady and shows
 * dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499111_50916e76cb$18 implements Runnable {

    final Audioplayer_1588499111_50916e76cb outer;

    final AudioItem item;

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1588499111_50916e76cb.access$5300(this.outer);
        // Here access$5500 runs before the info fields are filled and before trackInfoReady is
        // set, the reverse of the order in $17.
        Audioplayer_1588499111_50916e76cb.access$5500(this.outer);
        final Audioplayer_1588499111_50916e76cb activity = this.outer;
        final AudioItem audioItem = this.item;
        activity.infoTitle = audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        activity.infoPath = audioItem.path;
        Audioplayer_1588499111_50916e76cb.access$5100(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }

    Audioplayer_1588499111_50916e76cb$18(final Audioplayer_1588499111_50916e76cb outerInstance, final AudioItem item) {
        super();
        this.outer = outerInstance;
        this.item = item;
    }
}
