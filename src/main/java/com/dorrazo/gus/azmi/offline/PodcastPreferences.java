/*
 * Always reports the stream player type, whatever the context holds.
 */
package com.dorrazo.gus.azmi.offline;

import android.content.Context;

public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
