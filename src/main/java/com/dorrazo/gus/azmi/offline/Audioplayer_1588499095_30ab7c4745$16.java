/*
 * Fetch listener tied to one player and one audio item: a finished fetch goes back to the player
 * together with the item it was for, and a status of -3 or -1 stores the detail text as the
 * player's fetch error.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499095_30ab7c4745$16
implements MediaFetcher.FetchListener {
    final Audioplayer_1588499095_30ab7c4745 player;
    final AudioItem item;

    Audioplayer_1588499095_30ab7c4745$16(Audioplayer_1588499095_30ab7c4745 player2, AudioItem audioItem) {
        this.player = player2;
        this.item = audioItem;
    }

    @Override
    public final void onFetchComplete(FetchResult result) {
        Audioplayer_1588499095_30ab7c4745.access$3300(player, item, result);
    }

    @Override
    public final void onFetchStatus(String detail, int status) {
        if (status == -3 || status == -1) {
            player.fetchError = detail;
        }
    }
}
