/*
 * A fetch listener tied to one audio item: a finished fetch is passed back to the enclosing player
 * with that item, and error codes -3 and -1 record the failing asset on the player.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer$16 implements Fetcher.FetchListener {

    final Audioplayer              this$0;

    final AudioItem                val$item;

    Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        this.val$item = audioitem;

    }

    @Override
    public final void onFetched(FetchResult result) {
        Audioplayer.access$3300(this.this$0, val$item, result);
    }

    @Override
    public final void onError(String asset, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.failedAsset = asset;
        }
    }
}
