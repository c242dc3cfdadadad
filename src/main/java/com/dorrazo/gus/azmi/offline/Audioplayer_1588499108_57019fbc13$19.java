/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499108_57019fbc13$19
    implements Runnable
{
    final Audioplayer_1588499108_57019fbc13 outer;

    Audioplayer_1588499108_57019fbc13$19(Audioplayer_1588499108_57019fbc13 audioplayer_1588499108_57019fbc13)
    {
        outer = audioplayer_1588499108_57019fbc13;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
