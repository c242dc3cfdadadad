/*
 * Fetch callback bound to one outer instance and one audio item; a successful fetch passes the
 * item and result to the outer class's access$3300, and a failure with code -3 or -1 records the
 * URL in lastFailedUrl.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499111_50916e76cb$16 implements DataFetcher.FetchListener {

    final Audioplayer_1588499111_50916e76cb outer;

    final AudioItem item;

    @Override
    public final void onFetched(final FetchResult result) {
        Audioplayer_1588499111_50916e76cb.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onFetchFailed(final String url, final int errCode) {
        // Any other error code is ignored and leaves lastFailedUrl unchanged.
        if (errCode == -3 || errCode == -1) {
            this.outer.lastFailedUrl = url;
        }
    }

    Audioplayer_1588499111_50916e76cb$16(final Audioplayer_1588499111_50916e76cb outerInstance, final AudioItem item) {
        super();
        this.outer = outerInstance;
        this.item = item;
    }
}
