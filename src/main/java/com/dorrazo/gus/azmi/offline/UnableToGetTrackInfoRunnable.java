/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as the toast's context.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    
    final Audioplayer_1588499095_2686bce0ab owner;

    UnableToGetTrackInfoRunnable(Audioplayer_1588499095_2686bce0ab owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
