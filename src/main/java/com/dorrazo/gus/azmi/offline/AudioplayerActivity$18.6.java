/*
 * Fallback for one item that has no track info. It runs the same close-and-show sequence as the
 * TrackInfo listener, takes only the title and path from the item and blanks the other track
 * fields.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$18 implements Runnable {
   final AudioItem var$currentItem;
   final AudioplayerActivity outer$activity;

   AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
      this.outer$activity = activity;
      this.var$currentItem = item;
   }

   @Override
   public final void run() {
      this.outer$activity.removeDialog(3);
      AudioplayerActivity.access$5300(this.outer$activity);
      // Unlike the TrackInfo listener, access$5500 runs here before the fields are filled and
      // before trackInfoReady is set.
      AudioplayerActivity.access$5500(this.outer$activity);
      this.outer$activity.trackTitle = this.var$currentItem.title;
      this.outer$activity.trackArtist = "";
      this.outer$activity.trackAlbum = "";
      this.outer$activity.trackYear = "";
      this.outer$activity.trackComment = "";
      this.outer$activity.trackPath = this.var$currentItem.path;
      AudioplayerActivity.access$5100(this.outer$activity);
      this.outer$activity.trackInfoReady = true;
      this.outer$activity.showDialog(2);
   }
}
