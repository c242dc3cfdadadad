/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499108_16e072381d$19
        implements Runnable
{
    private final Audioplayer_1588499108_16e072381d activity;

    Audioplayer_1588499108_16e072381d$19(Audioplayer_1588499108_16e072381d activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
