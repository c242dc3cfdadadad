/*
 * Fills the owner's track fields from the AudioItem alone, blanking artist, album, year and extra,
 * stops both timers, refreshes the display and marks info ready before showing dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class TrackInfoFallbackTask implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;

	TrackInfoFallbackTask(AudioplayerActivity owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.destroyTrackInfoTimer();

		owner.destroyTrackLoadTimer();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackExtra = "";
		owner.trackDescription = item.description;

		owner.refreshTrackInfo();

		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
