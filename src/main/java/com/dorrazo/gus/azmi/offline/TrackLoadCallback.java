/*
 * Passes a fetch result to owner.trackLoadedFromServer together with the item this callback was
 * created for.
 */
package com.dorrazo.gus.azmi.offline;

import com.dorrazo.gus.azmi.offline.ResolveCallbacks.FetchListener;

final class TrackLoadCallback implements FetchListener {
	final AudioplayerActivity owner;
	final AudioItem item;
	TrackLoadCallback(AudioplayerActivity owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result) {
		owner.trackLoadedFromServer(item, result);
	}

	@Override
	public final void onError(String errorDescription, int advisedAction) {
		// Only advised actions -3 and -1 record the description in owner.errorMessage; any other
		// code is ignored.
		if ((advisedAction == -3) ||
				(advisedAction == -1)) {
			owner.errorMessage = errorDescription;
			return;
		}
	}
}
