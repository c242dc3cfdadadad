/*
 * Runnable for the case without track details: it removes dialog 3, clears the artist, album, year
 * and shoutcast fields, sets title and description from the item and shows dialog 2; unlike the
 * TrackInfo callback, it calls showTrackInfoDialogIfPossible before the fields are set.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_d4243323de$18 implements Runnable {
	final Audioplayer_1588499108_d4243323de outer;
	final AudioItem item;

	Audioplayer_1588499108_d4243323de$18(Audioplayer_1588499108_d4243323de activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.disableTrackInfoDialogProgress();
		outer.showTrackInfoDialogIfPossible();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.hideTrackInfoDialogIcon();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
