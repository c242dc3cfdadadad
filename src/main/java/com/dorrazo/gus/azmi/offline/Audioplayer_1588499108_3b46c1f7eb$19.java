/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; nothing else on
 * the outer object changes.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499108_3b46c1f7eb$19 implements Runnable {
  final Audioplayer_1588499108_3b46c1f7eb this$0;
  Audioplayer_1588499108_3b46c1f7eb$19(final Audioplayer_1588499108_3b46c1f7eb this$0) {
    this.this$0 = this$0;
  }
  /*
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
