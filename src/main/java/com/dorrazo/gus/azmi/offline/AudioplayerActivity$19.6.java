/*
 * Closes dialog 3 on the given activity and shows a long toast (duration 1) saying the track info
 * could not be got.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
   final AudioplayerActivity outer$activity;

   AudioplayerActivity$19(AudioplayerActivity activity) {
      this.outer$activity = activity;
   }

   @Override
   public final void run() {
      this.outer$activity.removeDialog(3);
      Toast.makeText(this.outer$activity, R.string.unable_to_get_track_info, 1).show();
   }
}
