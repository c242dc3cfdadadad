/*
 * Forwards one item's download callbacks to its owner: results go to handleDownloadResult, and
 * status reports with a buffer size of -3 or -1 store the local URL on the owner.
 */
package com.dorrazo.gus.azmi.offline;

final class ItemDownloadListener implements TrackDownloader.DownloadListener {

    final Audioplayer_1588499095_2686bce0ab owner;

    final AudioItem item;

    ItemDownloadListener(Audioplayer_1588499095_2686bce0ab owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        owner.handleDownloadResult(item, result);
    }

    @Override
    public final void onStatus(String localUrl, int bufferSize) {
        if (bufferSize == -3 || bufferSize == -1) {
            owner.localUrl = localUrl;
        }
    }
}
