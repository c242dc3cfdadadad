/*
 * Listener tied to one activity and one audio item. A successful fetch is passed to the activity
 * together with that item. An error only stores its message on the activity when the category is
 * -3 or -1.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$16
  implements ResolveCallbacks.FetchListener
{
  final AudioplayerActivity activity;
  final AudioItem item;

  @Override
  public final void onFetched(FetchResult result)
  {
    AudioplayerActivity.access$3300(this.activity, this.item, result);
  }

  @Override
  public final void onError(String errorMsg, int errorCategory)
  {
    // Errors in any other category are dropped, leaving fetchErrorMessage unchanged.
    if ((errorCategory == -3) || (errorCategory == -1)) {
      this.activity.fetchErrorMessage = errorMsg;
    }
  }

  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
