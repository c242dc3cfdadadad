/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499108_bc84a36c21$19 implements Runnable {
  final Audioplayer_1588499108_bc84a36c21 owner;

  Audioplayer_1588499108_bc84a36c21$19(Audioplayer_1588499108_bc84a36c21 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
