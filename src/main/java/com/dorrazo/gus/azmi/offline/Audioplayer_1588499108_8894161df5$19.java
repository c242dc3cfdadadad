/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499108_8894161df5$19
	implements Runnable
{
    final Audioplayer_1588499108_8894161df5 this$0;

    Audioplayer_1588499108_8894161df5$19(Audioplayer_1588499108_8894161df5 context)
    {
	this.this$0 = context;
    }

    @Override
    public final void run()
    {
	this.this$0.removeDialog(3);
	Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
