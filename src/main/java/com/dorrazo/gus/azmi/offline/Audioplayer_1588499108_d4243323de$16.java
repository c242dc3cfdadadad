/*
 * Fetch callback that opens the activity's track info dialog for the stored item with the fetched
 * result; for error codes -1 and -3 it stores the returned HTML in lastBadHtml, and other codes
 * are ignored.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_d4243323de$16 implements Fetcher.FetchListener {
	final Audioplayer_1588499108_d4243323de outer;
	final AudioItem item;

	Audioplayer_1588499108_d4243323de$16(Audioplayer_1588499108_d4243323de activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onFetched(FetchResult result) {
		outer.openTrackInfoDialog(item, result);
	}

	@Override
	public final void onFetchError(String html, int error) {
		switch (error) {
			case -1:
			case -3:
				outer.lastBadHtml = html;
				break;
			default:
		}
	}
}
