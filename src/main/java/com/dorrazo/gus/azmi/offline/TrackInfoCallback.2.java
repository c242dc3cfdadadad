/*
 * Fills the owner's track-info fields from a TrackInfo result plus the item's title and
 * description, then refreshes the view and shows dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class TrackInfoCallback
	implements TrackInfoListener
{
	private final Audioplayer_1588499095_a5c1ca1d5e owner;
	private final AudioItem item;


	TrackInfoCallback(
			Audioplayer_1588499095_a5c1ca1d5e owner,
			AudioItem item
			)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
			TrackInfo trackInfoHolder
			)
	{
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, so details from an earlier track are not
		// shown.
		if (trackInfoHolder != null)
		{
			owner.trackInfoArtist = trackInfoHolder.artist;
			owner.trackInfoAlbum = trackInfoHolder.album;
			owner.trackInfoYear = trackInfoHolder.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		// The open track-info dialog is closed only after the fields and the view have been
		// updated.
		owner.dismissTrackInfoDialog();
		owner.showDialog(2);
	}
}
