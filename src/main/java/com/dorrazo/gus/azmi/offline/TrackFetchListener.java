/*
 * Forwards a fetch result for its AudioItem to the activity, and stores the error message on the
 * activity only for error types -3 and -1.
 */
package com.dorrazo.gus.azmi.offline;

final class TrackFetchListener implements TrackFetcher.FetchListener {
	final AudioplayerActivity player;
    private final AudioItem ai;

    TrackFetchListener(final AudioplayerActivity player, final AudioItem ai) {
    	super();
    	this.player = player;
        this.ai = ai;
    }

    @Override
	public final void onResult(final FetchResult response) {
        this.player.onTrackFetched(ai, response);
    }

    @Override
	public final void onError(final String message, final int type) {
        // Other error types are ignored and leave fetchError unchanged.
        switch (type) {
        case -3:
        case -1:
            this.player.fetchError = message;
            break;
        }
    }
}
