/*
 * Runnable that shows the owner's track-info dialog built from the AudioItem alone. It first
 * clears dialog 3, the refresh animation and any open track-info dialog.
 */
package com.dorrazo.gus.azmi.offline;

final class ShowTrackInfoRunnable
	implements Runnable
{
	private final Audioplayer_1588499095_a5c1ca1d5e owner;
	private final AudioItem item;


	ShowTrackInfoRunnable(
			Audioplayer_1588499095_a5c1ca1d5e owner,
			AudioItem item
			)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.dismissTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		// Blanked because these owner fields persist between tracks and would otherwise show
		// another track's details.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
