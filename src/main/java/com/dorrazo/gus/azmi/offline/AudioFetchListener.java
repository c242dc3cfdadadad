/*
 * Passes a finished audio fetch for one item on to the player activity. On failure, it records the
 * reason on the activity only when the status code is -3 or -1; other codes are dropped.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioFetchListener implements AudioFetcher.FetchListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioFetchListener(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult fetchResult) {
		outer.onAudioFetched(item, fetchResult);
	}

	@Override
	public final void onFailure(final String reason, final int statusCode) {
		if (statusCode == -3
				|| statusCode == -1) {
			outer.lastFailureReason = reason;
		}
	}

}
