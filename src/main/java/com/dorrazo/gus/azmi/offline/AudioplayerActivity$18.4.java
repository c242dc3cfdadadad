/*
 * Runnable that removes dialog 3 and shows dialog 2 for a captured AudioItem, using only the
 * item's title and description and leaving artist, album, year and genre empty.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$18
    implements Runnable
{

    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        AudioplayerActivity.access$5500(this$0);
        // No TrackInfo is available on this path, so the fields are reset instead of copied.
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoGenre = "";
        this$0.infoDescription = val$item.description;
        AudioplayerActivity.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
