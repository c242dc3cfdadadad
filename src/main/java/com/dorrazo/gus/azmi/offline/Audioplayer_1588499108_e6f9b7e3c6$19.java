/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as the Context.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499108_e6f9b7e3c6$19 implements Runnable
{
    final Audioplayer_1588499108_e6f9b7e3c6 audioplayer;

    Audioplayer_1588499108_e6f9b7e3c6$19(Audioplayer_1588499108_e6f9b7e3c6 audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
