package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

/**
 * Ends a failed track info request: closes the progress dialog and shows a long toast, using the
 * player as the toast's context.
 */
final class Audioplayer_1588499108_873eba46f2$19 implements Runnable
{
	final Audioplayer_1588499108_873eba46f2 player;
	
	Audioplayer_1588499108_873eba46f2$19(Audioplayer_1588499108_873eba46f2 player)
	{
		this.player=player;
	}

	@Override
	public final void run()
	{
		//Dialog 3 is the track info progress dialog.
		player.removeDialog(3);
		Toast.makeText
		(
			player,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		)
		.show();
	}
}
