/*
 * Runnable that clears dialog 3 on the owner and shows a long toast saying track info is
 * unavailable, with the owner as the Context.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	private final Audioplayer_1588499095_a5c1ca1d5e owner;


	TrackInfoErrorRunnable(
			Audioplayer_1588499095_a5c1ca1d5e owner
			)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
