/*
 * Fetch callback that holds a player and an item. A result is passed with both to a static method
 * of the player class. Only error types -3 and -1 keep the returned html in the player's
 * lastBadHtml field, and other errors are dropped.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499095_da77b66f25$16 implements ResolveCallbacks.FetchListener {
   final Audioplayer_1588499095_da77b66f25 player;
   final AudioItem item;

   Audioplayer_1588499095_da77b66f25$16(Audioplayer_1588499095_da77b66f25 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onResult(FetchResult track) {
      Audioplayer_1588499095_da77b66f25.access$3300(this.player, this.item, track);
   }

   @Override
   public final void onError(String html, int errorType) {
      // Any other error type leaves lastBadHtml unchanged and has no other effect.
      if (errorType == -3 || errorType == -1) {
         this.player.lastBadHtml = html;
      }
   }
}
