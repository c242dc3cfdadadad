/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * without opening dialog 2.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499108_d4243323de$19 implements Runnable {
	final Audioplayer_1588499108_d4243323de outer;

	Audioplayer_1588499108_d4243323de$19(Audioplayer_1588499108_d4243323de activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
