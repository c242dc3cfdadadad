/*
 * When track info arrives for one AudioItem, fills the outer instance's info fields from it, then
 * removes dialog 3 and shows dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499111_7aacdf7b3d$17 implements TrackInfoListener
{
	final Audioplayer_1588499111_7aacdf7b3d this$0;
	final AudioItem val$i;

	Audioplayer_1588499111_7aacdf7b3d$17(final Audioplayer_1588499111_7aacdf7b3d this$0, final AudioItem i)
	{
		this.this$0 = this$0;
		this.val$i = i;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		Audioplayer_1588499111_7aacdf7b3d.access$5300(this.this$0);
		this.this$0.infoTitle = this.val$i.title;
		// A null trackInfo still opens the info dialog, with artist, album and year set to empty
		// strings rather than kept from the previous item.
		if (trackInfo != null)
		{
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		}
		else
		{
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$i.path;
		Audioplayer_1588499111_7aacdf7b3d.access$5100(this.this$0);
		this.this$0.infoShown = true;
		Audioplayer_1588499111_7aacdf7b3d.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
