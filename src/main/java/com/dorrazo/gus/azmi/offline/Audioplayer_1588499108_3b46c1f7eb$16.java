/*
 * Handles the outcome of a track fetch for one AudioItem on behalf of the outer
 * Audioplayer_1588499108_3b46c1f7eb: a fetched result goes to access$3300 together with the item,
 * and some errors leave their message in fetchErrorMessage.
 */
package com.dorrazo.gus.azmi.offline;

import com.dorrazo.gus.azmi.offline.TrackFetcher.FetchListener;

final class Audioplayer_1588499108_3b46c1f7eb$16 implements FetchListener {
  final AudioItem item$;
  final Audioplayer_1588499108_3b46c1f7eb this$0;
  Audioplayer_1588499108_3b46c1f7eb$16(final Audioplayer_1588499108_3b46c1f7eb this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item$ = item;
  }
  /*
   * @see com.dorrazo.gus.azmi.offline.TrackFetcher.FetchListener#onError(java.lang.String, int)
   */
  @Override
  public final void onError(final String str, final int errorCode) {
    // Only these two codes keep the reported text.
    switch(errorCode) {
      case -3:
      case -1:
        // Any other code leaves fetchErrorMessage as it was, so an earlier message stays.
        this$0.fetchErrorMessage = str;
      break;
    }
  }
  /*
   * @see
   * com.dorrazo.gus.azmi.offline.TrackFetcher.FetchListener#onFetched(com.dorrazo.gus.azmi.offline.FetchResult
   * )
   */
  @Override
  public final void onFetched(final FetchResult task) {
    Audioplayer_1588499108_3b46c1f7eb.access$3300(this$0, item$, task);
  }
}
