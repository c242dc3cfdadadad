/*
 * Fills the activity's track-info fields when track information arrives for a captured AudioItem,
 * then removes dialog 3 and shows dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$17
    implements TrackInfoListener
{

    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null trackinfo still opens the dialog with artist, album and year blank, because title
        // and description always come from the item.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Genre is cleared on both paths because TrackInfo supplies no genre here.
        this$0.infoGenre = "";
        this$0.infoDescription = val$item.description;
        AudioplayerActivity.access$5100(this$0);
        this$0.showingTrackInfo = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
