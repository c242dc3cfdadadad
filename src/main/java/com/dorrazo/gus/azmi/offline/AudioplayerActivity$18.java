/*
 * Shows dialog 2 with only the item's title and path, leaving artist, album, comment and notes
 * empty, after removing dialog 3. Unlike the track-info listener, this runs access$5500 before the
 * fields are filled rather than after.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$18 implements Runnable
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$18(final AudioplayerActivity this$0,
			final AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override public final void run()
	{
		this$0.removeDialog(3);

		AudioplayerActivity.access$5300(this$0);

		AudioplayerActivity.access$5500(this$0);

		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoNotes = "";
		this$0.infoPath = val$item.path;

		AudioplayerActivity.access$5100(this$0);

		this$0.infoLoaded = true;

		this$0.showDialog(2);
	}
}
