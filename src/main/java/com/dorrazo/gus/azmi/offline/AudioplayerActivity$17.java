/*
 * Fills the activity's track-info fields for the captured item once track details arrive, then
 * shows dialog 2. Dialog 3 is removed first. Title and path come from the item in every case,
 * notes are cleared, and infoLoaded is set only after access$5100 has run on the filled fields.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$17 implements TrackInfoListener
{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	AudioplayerActivity$17(final AudioplayerActivity this$0,
			final AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override final public void onTrackInfo(final TrackInfo trackInfo)
	{
		this$0.removeDialog(3);

		AudioplayerActivity.access$5300(this$0);

		this$0.infoTitle = val$item.title;

		if (trackInfo != null)
		{
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoComment = trackInfo.comment;
		}
		else
		{
			// With a null trackInfo the dialog still opens; the chained assignment blanks all
			// three fields so none keeps an earlier track's value.
			this$0.infoArtist =
					this$0.infoAlbum =
					this$0.infoComment = "";
		}

		this$0.infoNotes = "";
		this$0.infoPath = val$item.path;

		AudioplayerActivity.access$5100(this$0);

		this$0.infoLoaded = true;

		AudioplayerActivity.access$5500(this$0);

		this$0.showDialog(2);
	}
}
