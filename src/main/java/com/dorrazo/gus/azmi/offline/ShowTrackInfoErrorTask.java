/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final AudioplayerActivity player;

    ShowTrackInfoErrorTask(final AudioplayerActivity player) {
    	super();
    	this.player = player;
    }

    @Override
	public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
