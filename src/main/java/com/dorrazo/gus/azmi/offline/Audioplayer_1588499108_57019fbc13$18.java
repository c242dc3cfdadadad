/*
 * Runnable for one AudioItem that removes dialog 3 and shows dialog 2 with only the item's title
 * and description. Artist, album, genre and comment are cleared.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_57019fbc13$18
    implements Runnable
{
    final AudioItem item;
    final Audioplayer_1588499108_57019fbc13 outer;

    Audioplayer_1588499108_57019fbc13$18(Audioplayer_1588499108_57019fbc13 audioplayer_1588499108_57019fbc13, AudioItem audioitem)
    {
        outer = audioplayer_1588499108_57019fbc13;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.access$5300(outer);
        outer.access$5500(outer);
        outer.infoTitle = item.title;
        // The fields live on the outer object, so clearing them keeps values from a previously
        // shown item out of the dialog.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.access$5100(outer);
        outer.infoDialogOpen = true;
        outer.showDialog(2);
    }
}
