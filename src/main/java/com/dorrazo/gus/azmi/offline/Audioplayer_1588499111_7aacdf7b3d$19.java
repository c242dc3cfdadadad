/*
 * Closes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499111_7aacdf7b3d$19 implements Runnable
{
	final Audioplayer_1588499111_7aacdf7b3d this$0;

	Audioplayer_1588499111_7aacdf7b3d$19(final Audioplayer_1588499111_7aacdf7b3d this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
