/*
 * Handles track info for one item. It closes dialog 3, calls access$5300, fills the activity's
 * track fields from the item and the info, calls access$5100, marks the info ready, calls
 * access$5500 and opens dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

final class AudioplayerActivity$17 implements TrackInfoListener {
   final AudioItem var$currentItem;
   final AudioplayerActivity outer$activity;

   AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
      this.outer$activity = activity;
      this.var$currentItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer$activity.removeDialog(3);
      AudioplayerActivity.access$5300(this.outer$activity);
      this.outer$activity.trackTitle = this.var$currentItem.title;
      // A null TrackInfo still finishes the whole flow. Artist, album and year become empty
      // strings rather than null, so later steps get a real title and path with blank details.
      if(trackInfo != null) {
         this.outer$activity.trackArtist = trackInfo.artist;
         this.outer$activity.trackAlbum = trackInfo.album;
         this.outer$activity.trackYear = trackInfo.year;
      } else {
         this.outer$activity.trackArtist = "";
         this.outer$activity.trackAlbum = "";
         this.outer$activity.trackYear = "";
      }

      this.outer$activity.trackComment = "";
      this.outer$activity.trackPath = this.var$currentItem.path;
      AudioplayerActivity.access$5100(this.outer$activity);
      // trackInfoReady is set after access$5100 and before access$5500 and showDialog(2).
      this.outer$activity.trackInfoReady = true;
      AudioplayerActivity.access$5500(this.outer$activity);
      this.outer$activity.showDialog(2);
   }
}
