package com.dorrazo.gus.azmi.offline;

/**
 * A fetch listener that forwards fetched track info to the owning audio player
 */
final class Audioplayer_1588499111_b7a39adfe2_FetchListener implements ResolveCallbacks.FetchListener {
    
    /**
     * The AudioItem representing the track being fetched
     */
    final AudioItem item;
    
    /**
     * The audio player notified of the track's metadata
     */
    final Audioplayer_1588499111_b7a39adfe2 owner;
    
    Audioplayer_1588499111_b7a39adfe2_FetchListener(
            Audioplayer_1588499111_b7a39adfe2 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onFetchFailed(String upc, int returnCode) {
        // Only return codes -3 and -1 record the failing UPC on the owner. Other failure codes are
        // ignored.
        if (returnCode == -3 || returnCode == -1) {
            owner.failedUpc = upc;
        }
    }

    @Override
    public final void onTrackInfoFetched(FetchResult result) {
        // Forwards to the owner's static processFetchResult together with the item being fetched.
        Audioplayer_1588499111_b7a39adfe2.processFetchResult(owner, item, result);
    }
}
