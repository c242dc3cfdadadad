/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

    AudioplayerActivity$19(AudioplayerActivity audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity owner;
}
