/*
 * Track-info listener bound to one AudioItem that removes dialog 3 and fills the outer info
 * fields. Title and description come from the item; artist, album and genre come from the track
 * info, and the comment is cleared. It then marks the info dialog open and shows dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_57019fbc13$17
    implements TrackInfoListener
{
    final AudioItem item;
    final Audioplayer_1588499108_57019fbc13 outer;

    Audioplayer_1588499108_57019fbc13$17(Audioplayer_1588499108_57019fbc13 audioplayer_1588499108_57019fbc13, AudioItem audioitem)
    {
        outer = audioplayer_1588499108_57019fbc13;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.access$5300(outer);
        outer.infoTitle = item.title;
        // A null result empties the three fields instead of leaving them untouched, so values from
        // an earlier item are not shown.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.access$5100(outer);
        outer.infoDialogOpen = true;
        outer.access$5500(outer);
        outer.showDialog(2);
    }
}
