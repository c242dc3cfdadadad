/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final AudioplayerActivity outer;

	TrackInfoErrorTask(AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
