/*
 * Passes a fetch result for its item to the owning Audioplayer_1588499108_bc84a36c21 through
 * access$3300, and on a fetch status of -3 or -1 records the track id in the owner's
 * pendingTrackId; other status values are ignored.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_bc84a36c21$16 implements ResolveCallbacks.FetchListener {
  final Audioplayer_1588499108_bc84a36c21 owner;
  final AudioItem item;

  Audioplayer_1588499108_bc84a36c21$16(Audioplayer_1588499108_bc84a36c21 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onFetched(FetchResult result) {
    Audioplayer_1588499108_bc84a36c21.access$3300(this.owner, this.item, result);
  }

  @Override
  public final void onFetchStatus(String trackId, int result) {
    if (result==-3 || result==-1) {
      this.owner.pendingTrackId = trackId;
    }
  }
}
