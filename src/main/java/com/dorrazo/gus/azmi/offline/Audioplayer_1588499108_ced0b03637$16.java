/*
 * Fetch callback bound to one AudioItem: a fetched result goes with that item to access$3300 on
 * the owner, and only error codes -3 and -1 are recorded.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_ced0b03637$16 implements Fetcher.FetchListener {

	Audioplayer_1588499108_ced0b03637$16(final Audioplayer_1588499108_ced0b03637 owner,
			   final AudioItem item) {
		super();
		this.outer = owner;
		this.item = item;
	}
	
	final Audioplayer_1588499108_ced0b03637 outer;
	
	@Override
	public final void onError(final String errorMessage,
			   			final int exceptionCode) {
		// Any other code leaves lastFetchError unchanged.
		if ((exceptionCode == -3) || (exceptionCode == -1)) {
			outer.lastFetchError = errorMessage;
		}
	}
	
	@Override
	public final void onFetched(final FetchResult result) {
		Audioplayer_1588499108_ced0b03637.access$3300(outer, item, result);
	}

	private final AudioItem item;
	
}
