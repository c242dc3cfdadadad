/*
 * Same track-info setup as the $17 listener but with nothing fetched: artist, album, genre and
 * comment are blank, title and path come from the item, and dialog 2 opens in editing mode.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_16e072381d$18
        implements Runnable
{
    private final Audioplayer_1588499108_16e072381d activity;
    private final AudioItem item;

    Audioplayer_1588499108_16e072381d$18(Audioplayer_1588499108_16e072381d activity, AudioItem item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audioplayer_1588499108_16e072381d.resetTrackInfo(this.activity);
        // Unlike the $17 listener, refreshTrackInfo runs here before the fields are assigned and
        // before editingTrackInfo becomes true.
        Audioplayer_1588499108_16e072381d.refreshTrackInfo(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        Audioplayer_1588499108_16e072381d.updateTrackInfoViews(this.activity);
        this.activity.editingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
