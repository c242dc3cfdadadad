/*
 * Handles a track info lookup for one AudioItem. It removes dialog 3 and the album art monitor,
 * fills the owner's track fields from the result and the item, and then shows dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_8894161df5$17
	implements TrackInfoListener
{
    final Audioplayer_1588499108_8894161df5	this$0;
	final AudioItem							item;

    Audioplayer_1588499108_8894161df5$17(Audioplayer_1588499108_8894161df5 context, AudioItem item)
    {
	this.this$0	= context;
    this.item	= item;
    }

    @Override
    @SuppressWarnings("deprecation")
	public final void onTrackInfo(TrackInfo trackInfo)
    {
	this.this$0.removeDialog(3);
	this.this$0.dismissAlbumArtMonitor();
	this.this$0.trackTitle = item.title;
	// A null TrackInfo blanks artist, album and year, so values from an earlier track do not carry
	// over.
	if (trackInfo != null)
        {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else
        {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = item.description;
        // setSnippet and showDialog(2) run only after every track field has been set.
        this.this$0.setSnippet();
        this.this$0.showingTrackInfo = true;
        this.this$0.fetchAlbumAckedAndDownloaded();
        this.this$0.showDialog(2);
    }
}
