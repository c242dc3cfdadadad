/*
 * Track info callback that removes dialog 3, fills the activity's track info fields from the
 * item's title and description and from the loaded TrackInfo, then shows dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_d4243323de$17 implements TrackInfoListener {
			final Audioplayer_1588499108_d4243323de outer;
			final AudioItem item;

			Audioplayer_1588499108_d4243323de$17(Audioplayer_1588499108_d4243323de activity, AudioItem item) {
				outer = activity;
				this.item = item;
			}
			
			@Override
			public final void onTrackInfoLoaded(TrackInfo trackInfo) {
				outer.removeDialog(3);
				outer.disableTrackInfoDialogProgress();
				outer.trackInfoTitle = item.title;
				// A null TrackInfo sets artist, album and year to empty strings, so values from an
				// earlier track are not shown.
				if (trackInfo != null) {
					outer.trackInfoArtist = trackInfo.artist;
					outer.trackInfoAlbum = trackInfo.album;
					outer.trackInfoYear = trackInfo.year;
				} else {
					outer.trackInfoArtist = "";
					outer.trackInfoAlbum = "";
					outer.trackInfoYear = "";
				}
				outer.trackInfoShoutcast = "";
				outer.trackInfoDescription = item.description;
				outer.hideTrackInfoDialogIcon();
				outer.showingTrackInfo = true;
				outer.showTrackInfoDialogIfPossible();
				outer.showDialog(2);
			}
		}
