/*
 * Fills the owner's track fields from the AudioItem and the fetched TrackInfo, stops both timers,
 * refreshes the display and marks info ready, replacing dialog 3 with dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class TrackInfoCallback implements TrackInfoListener {
	final AudioplayerActivity owner;
	final AudioItem item;

	TrackInfoCallback(AudioplayerActivity owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.destroyTrackInfoTimer();

		owner.trackTitle = item.title;

		// A null result still completes the flow, with blank artist, album and year rather than
		// values left from an earlier track.
		if ( trackInfo != null ) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackExtra = "";
		owner.trackDescription = item.description;

		owner.refreshTrackInfo();

		owner.trackInfoReady = true;

		owner.destroyTrackLoadTimer();

		owner.showDialog(2);
	}
}
