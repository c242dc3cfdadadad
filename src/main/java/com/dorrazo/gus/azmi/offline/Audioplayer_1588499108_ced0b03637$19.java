/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class Audioplayer_1588499108_ced0b03637$19 implements Runnable {

	Audioplayer_1588499108_ced0b03637$19(final Audioplayer_1588499108_ced0b03637 owner) {
		super();
		this.outer = owner;
	}
	
	final Audioplayer_1588499108_ced0b03637 outer;
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
