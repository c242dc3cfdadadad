/*
 * When track info arrives for an item, closes dialog 3 and stops the info download, then fills the
 * activity's track fields from the item and the info. It then marks the info visible and shows
 * dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioTrackInfoListener implements TrackInfoListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioTrackInfoListener(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.cancelTrackInfoDownload();
		outer.trackTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and genre, and with the
		// item's own title and description.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfo();

		outer.trackInfoVisible = true;
		outer.refreshControls();
		outer.showDialog(2);
	}
}
