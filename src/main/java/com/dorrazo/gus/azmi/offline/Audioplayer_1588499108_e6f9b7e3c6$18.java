/*
 * Runnable that removes dialog 3 and shows dialog 2 for an item using only its title and
 * description, with artist, album, year and shoutcast set to empty strings. Unlike the
 * TrackInfoListener, it calls prepareTrackInfoDialog before the fields are assigned.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_e6f9b7e3c6$18 implements Runnable
{
    final Audioplayer_1588499108_e6f9b7e3c6 audioplayer;
    final AudioItem item;

    Audioplayer_1588499108_e6f9b7e3c6$18(Audioplayer_1588499108_e6f9b7e3c6 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        audioplayer.resetTrackInfo();
        audioplayer.prepareTrackInfoDialog();
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.refreshTrackInfoViews();
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
