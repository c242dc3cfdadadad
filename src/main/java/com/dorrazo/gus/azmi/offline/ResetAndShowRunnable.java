/*
 * Resets the owner's track-info state so it shows only this item's title and path, with artist,
 * album, genre and comment blank, then removes dialog 3 and shows dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class ResetAndShowRunnable implements Runnable {
    
    final Audioplayer_1588499095_2686bce0ab owner;

    final AudioItem item;

    ResetAndShowRunnable(Audioplayer_1588499095_2686bce0ab owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        // Unlike TrackInfoCallback, this resets the dialog before the fields are filled.
        owner.resetTrackInfoDialog();
        
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        
        owner.updateTrackInfoViews();
        owner.trackInfoLoaded = true;
        
        owner.showDialog(2);
    }
}
