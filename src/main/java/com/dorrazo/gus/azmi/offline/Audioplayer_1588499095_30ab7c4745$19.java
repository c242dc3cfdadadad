/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained, using
 * the player as the toast's context.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499095_30ab7c4745$19
implements Runnable {
    final Audioplayer_1588499095_30ab7c4745 player;

    Audioplayer_1588499095_30ab7c4745$19(Audioplayer_1588499095_30ab7c4745 player2) {
        this.player = player2;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
