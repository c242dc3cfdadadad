/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched; no track fields
 * change.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final AudioplayerActivity owner;

	TrackInfoErrorTask(AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
