package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

/**
 * A Runnable that removes the progress dialog and shows an error toast.
 */
final class Audioplayer_1588499111_b7a39adfe2_ErrorToastRunnable implements Runnable {
    
    /**
     * The audio player that posted this instance
     */
    final Audioplayer_1588499111_b7a39adfe2 owner;
    
    Audioplayer_1588499111_b7a39adfe2_ErrorToastRunnable(
            Audioplayer_1588499111_b7a39adfe2 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Only progress dialog 3 is removed. onProgressDialogRemoved is not called on this path.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
