/*
 * Track-info callback that removes dialog 3, fills the owner's details fields from the item and
 * the returned info, and shows dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_ced0b03637$17 implements TrackInfoListener {

	Audioplayer_1588499108_ced0b03637$17(final Audioplayer_1588499108_ced0b03637 owner,
			   final AudioItem item) {
		super();
		this.outer = owner;
		this.item = item;
	}
	
	final Audioplayer_1588499108_ced0b03637 outer;
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1588499108_ced0b03637.access$5300(outer);
		outer.detailsTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre blank.
		if (trackInfo != null) {
			outer.detailsArtist = trackInfo.artist;
			outer.detailsAlbum = trackInfo.album;
			outer.detailsGenre = trackInfo.genre;
		} else {
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
			outer.detailsGenre = "";
		}
		outer.detailsComment = "";
		outer.detailsLocation = item.location;
		Audioplayer_1588499108_ced0b03637.access$5100(outer);
		// Set after the fields are filled and access$5100 has run, and before access$5500.
		outer.detailsShown = true;
		Audioplayer_1588499108_ced0b03637.access$5500(outer);
		outer.showDialog(2);
	}

	private final AudioItem item;
	
}
