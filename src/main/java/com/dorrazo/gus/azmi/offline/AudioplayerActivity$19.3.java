/*
 * Dismisses dialog 3 and tells the user the track info could not be obtained.
 */
package com.dorrazo.gus.azmi.offline;

import android.widget.Toast;

final class AudioplayerActivity$19
  implements Runnable
{
  final AudioplayerActivity activity;

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }

  AudioplayerActivity$19(AudioplayerActivity activity)
  {
    this.activity = activity;
  }
}
