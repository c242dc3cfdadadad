/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as the context.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499095_da77b66f25$19 implements Runnable {
   final Audioplayer_1588499095_da77b66f25 player;

   Audioplayer_1588499095_da77b66f25$19(Audioplayer_1588499095_da77b66f25 player) {
      this.player = player;
   }

   @Override
   public final void run() {
      this.player.removeDialog(3);
      Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
