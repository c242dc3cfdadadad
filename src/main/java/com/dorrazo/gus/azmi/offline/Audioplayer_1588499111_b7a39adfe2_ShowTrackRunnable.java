package com.dorrazo.gus.azmi.offline;

/**
 * A Runnable that shows the track info dialog for a given AudioItem without
 * fetched metadata.
 */
final class Audioplayer_1588499111_b7a39adfe2_ShowTrackRunnable implements Runnable {

    /**
     * The AudioItem representing the track for which information is to be shown
     */
    final AudioItem item;
    
    /**
     * The audio player that posted this instance
     */
    final Audioplayer_1588499111_b7a39adfe2 owner;
    
    Audioplayer_1588499111_b7a39adfe2_ShowTrackRunnable(
            Audioplayer_1588499111_b7a39adfe2 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 is the progress dialog, dialog 2 the track info dialog
        owner.removeDialog(3);
        owner.onProgressDialogRemoved();
        // Here the dialog is prepared before the edit fields are set, unlike TrackInfoCallback,
        // which prepares it afterwards.
        owner.prepareTrackInfoDialog();
        owner.editTitle = item.title;
        // Nothing was fetched, so every field except title and filename is left empty.
        owner.editArtist = "";
        owner.editAlbum = "";
        owner.editGenre = "";
        owner.editComment = "";
        owner.editFileName = item.fileName;
        owner.onTrackInfoChanged();
        owner.editingTrackInfo = true;
        owner.showDialog(2);
    }
}
