package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499111_b7a39adfe2_TrackInfoCallback implements TrackInfoListener {
    
    /**
     * The AudioItem representing the track that was just fetched
     */
    final AudioItem item;
    
    /**
     * The audio player that executed the fetch
     */
    final Audioplayer_1588499111_b7a39adfe2 owner;
    
    Audioplayer_1588499111_b7a39adfe2_TrackInfoCallback(
            Audioplayer_1588499111_b7a39adfe2 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo info) {
        // dialog 3 is the progress dialog, dialog 2 the track info dialog
        owner.removeDialog(3);
        owner.onProgressDialogRemoved();
        // Title and filename always come from the item. Artist, album and genre come from the
        // fetched info, or are cleared to empty when info is null.
        owner.editTitle = item.title;
        if (info != null) {
            owner.editArtist = info.artist;
            owner.editAlbum = info.album;
            owner.editGenre = info.genre;
        } else {
            owner.editArtist = "";
            owner.editAlbum = "";
            owner.editGenre = "";
        }
        owner.editComment = "";
        owner.editFileName = item.fileName;
        owner.onTrackInfoChanged();
        owner.editingTrackInfo = true;
        // The dialog is prepared after the edit fields are filled and before showDialog(2).
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
