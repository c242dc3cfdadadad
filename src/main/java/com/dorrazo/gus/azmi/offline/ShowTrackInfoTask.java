/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, genre and comment cleared, after closing dialog 3 and stopping the info download.
 */
package com.dorrazo.gus.azmi.offline;

final class ShowTrackInfoTask implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	ShowTrackInfoTask(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTrackInfoDownload();

		outer.refreshControls();

		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfo();

		outer.trackInfoVisible = true;
		outer.showDialog(2);
	}
}
