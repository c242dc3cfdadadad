/*
 * Fills the owner's info fields from the track info received for one item, updates the views,
 * marks the info as loaded and shows dialog 2 after removing dialog 3.
 */
package com.dorrazo.gus.azmi.offline;

final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1588499095_2686bce0ab owner;
    
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1588499095_2686bce0ab owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();

        owner.infoTitle = item.title;
        // A null result leaves artist, album and genre as empty strings rather than null; the
        // comment is cleared either way.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;

        owner.updateTrackInfoViews();
        owner.trackInfoLoaded = true;
        
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
