/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the outer instance as the Context.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499111_50916e76cb$19 implements Runnable {

    final Audioplayer_1588499111_50916e76cb outer;

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1588499111_50916e76cb$19(final Audioplayer_1588499111_50916e76cb outerInstance) {
        super();
        this.outer = outerInstance;
    }
}
