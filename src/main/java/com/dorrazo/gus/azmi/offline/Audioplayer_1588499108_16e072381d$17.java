/*
 * Fills the activity's track-info fields for one AudioItem when track info arrives, then opens
 * dialog 2 for editing; title and path always come from the item, the rest from info or blanks.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_16e072381d$17
        implements TrackInfoListener
{
    private final Audioplayer_1588499108_16e072381d activity;
    private final AudioItem item;

    Audioplayer_1588499108_16e072381d$17(Audioplayer_1588499108_16e072381d activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.activity.removeDialog(3);
        Audioplayer_1588499108_16e072381d.resetTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null info blanks artist, album and genre, matching the Runnable in the $18 class.
        if(info != null)
        {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackGenre = info.genre;
        }
        else
        {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }

        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        Audioplayer_1588499108_16e072381d.updateTrackInfoViews(this.activity);
        // Set before refreshTrackInfo and showDialog(2), so both run with the activity in editing
        // mode.
        this.activity.editingTrackInfo = true;
        Audioplayer_1588499108_16e072381d.refreshTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
