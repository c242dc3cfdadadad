/*
 * Track-info callback that fills the activity's info fields for one audio item and then opens
 * dialog 2. Title and location always come from the item, while artist, album and genre come from
 * the TrackInfo when one is supplied.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity this$0;
    final AudioItem val$a;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dropped first, so it is gone before dialog 2 opens at the end.
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.infoTitle = val$a.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            // A null TrackInfo yields empty strings instead of leaving values from an earlier item
            // in these fields.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$a.location;
        AudioplayerActivity.access$5100(this$0);
        this$0.trackInfoShown = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
