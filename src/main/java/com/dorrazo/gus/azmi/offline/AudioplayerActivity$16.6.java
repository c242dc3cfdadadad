/*
 * Callback tied to one player activity and one audio item. A fetch result goes, together with that
 * item, to the activity through access$3300. An error only stores its message on the activity.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$16 implements Fetcher.FetchListener {
   final AudioplayerActivity outer$activity;
   final AudioItem var$currentItem;

   AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
      this.outer$activity = activity;
      this.var$currentItem = item;
   }

   @Override
   public final void onResult(FetchResult result) {
      AudioplayerActivity.access$3300(this.outer$activity, this.var$currentItem, result);
   }

   @Override
   public final void onError(String message, int errorCode) {
      // Only the messages of error codes -3 and -1 are kept
      if(errorCode == -3 || errorCode == -1) {
         this.outer$activity.fetchErrorMessage = message;
      }

   }
}
