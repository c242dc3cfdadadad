/*
 * Runnable that closes dialog 3 and tells the user that the track info could not be fetched.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499108_5ec5ac836a$19 implements Runnable {
    final Audioplayer_1588499108_5ec5ac836a outer;

    Audioplayer_1588499108_5ec5ac836a$19(Audioplayer_1588499108_5ec5ac836a outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
