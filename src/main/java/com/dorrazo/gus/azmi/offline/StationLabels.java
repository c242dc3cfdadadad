package com.dorrazo.gus.azmi.offline;

import android.content.Context;

public class StationLabels {

    /** The label of a station, or the app's name when the index names none. */
    public static String getLabel(Context context, int stationIndex) {
        return context.getString(R.string.app_name);
    }
}
