/*
 * Opens the info dialog for one AudioItem with only title and path filled and every other info
 * field blank, removing dialog 3 and showing dialog 2 as the track-info listener does.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499111_7aacdf7b3d$18 implements Runnable
{
	final Audioplayer_1588499111_7aacdf7b3d this$0;
	final AudioItem val$i;

	Audioplayer_1588499111_7aacdf7b3d$18(final Audioplayer_1588499111_7aacdf7b3d this$0, final AudioItem i)
	{
		this.this$0 = this$0;
		this.val$i = i;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audioplayer_1588499111_7aacdf7b3d.access$5300(this.this$0);
		// Unlike the listener, this calls access$5500 before the fields are set.
		Audioplayer_1588499111_7aacdf7b3d.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$i.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$i.path;
		Audioplayer_1588499111_7aacdf7b3d.access$5100(this.this$0);
		this.this$0.infoShown = true;
		this.this$0.showDialog(2);
	}
}
