/*
 * Passes TrackDetailsFetcher callbacks to the owner. A result is sent to showTrackInfo together
 * with the stored item. An error only stores its HTML in owner.lastBadHtml, and only for codes -3
 * and -1; other codes are dropped.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioItemFetchListener
	implements TrackDetailsFetcher.Listener
{
	private final Audioplayer_1588499095_a5c1ca1d5e owner;
	private final AudioItem item;


	AudioItemFetchListener(
			Audioplayer_1588499095_a5c1ca1d5e owner,
			AudioItem item
			)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(
			TrackDetails result
			)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(
			String html,
			int errorCode
			)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
