/*
 * Runs the same steps as the track info listener without a lookup result: title and description
 * come from the AudioItem, the other track fields are blanked, and dialog 2 is shown.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_8894161df5$18
	implements Runnable
{
    final Audioplayer_1588499108_8894161df5	this$0;
	final AudioItem							item;

    Audioplayer_1588499108_8894161df5$18(Audioplayer_1588499108_8894161df5 context, AudioItem item)
    {
	this.this$0	= context;
	this.item	= item;
    }

    @Override
    @SuppressWarnings("deprecation")
	public final void run()
    {

	this.this$0.removeDialog(3);
	this.this$0.dismissAlbumArtMonitor();
	// Unlike the listener path, the album fetch starts here before the track fields are filled in.
	this.this$0.fetchAlbumAckedAndDownloaded();

	this.this$0.trackTitle = item.title;
	this.this$0.trackArtist = "";
	this.this$0.trackAlbum = "";
	this.this$0.trackYear = "";
	this.this$0.trackShoutcast = "";
	this.this$0.trackDescription = item.description;
	this.this$0.setSnippet();
	this.this$0.showingTrackInfo = true;
	this.this$0.showDialog(2);
    }
}
