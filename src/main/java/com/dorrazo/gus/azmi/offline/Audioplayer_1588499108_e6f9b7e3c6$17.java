/*
 * Handles track info for one item by removing dialog 3, resetting the player's track info fields,
 * filling them in and then showing dialog 2. Title and description always come from the item;
 * artist, album and year come from trackInfo, or become empty strings when it is null; the
 * shoutcast field is always cleared.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_e6f9b7e3c6$17 implements TrackInfoListener
{
    final Audioplayer_1588499108_e6f9b7e3c6 audioplayer;
    final AudioItem item;

    Audioplayer_1588499108_e6f9b7e3c6$17(Audioplayer_1588499108_e6f9b7e3c6 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audioplayer.removeDialog(3);
        audioplayer.resetTrackInfo();
        audioplayer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audioplayer.trackInfoArtist = trackInfo.artist;
            audioplayer.trackInfoAlbum = trackInfo.album;
            audioplayer.trackInfoYear = trackInfo.year;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.refreshTrackInfoViews();
        audioplayer.showingTrackInfo = true;
        // Fields and views are filled before prepareTrackInfoDialog and showDialog are called, so
        // the dialog is prepared with the new values.
        audioplayer.prepareTrackInfoDialog();
        audioplayer.showDialog(2);
    }
}
