/*
 * Fallback that shows dialog 2 with only the item's title and location, every other details field
 * blank.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_ced0b03637$18 implements Runnable {

	Audioplayer_1588499108_ced0b03637$18(final Audioplayer_1588499108_ced0b03637 owner,
			   final AudioItem item) {
		super();
		this.outer = owner;
		this.item = item;
	}
	
	final Audioplayer_1588499108_ced0b03637 outer;
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1588499108_ced0b03637.access$5300(outer);
		// Unlike the track-info callback, access$5500 runs here before the fields are filled and
		// before detailsShown is set.
		Audioplayer_1588499108_ced0b03637.access$5500(outer);
		outer.detailsTitle = item.title;
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsGenre = "";
		outer.detailsComment = "";
		outer.detailsLocation = item.location;
		Audioplayer_1588499108_ced0b03637.access$5100(outer);
		outer.detailsShown = true;
		outer.showDialog(2);
	}

	private final AudioItem item;
	
}
