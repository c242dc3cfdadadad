package com.dorrazo.gus.azmi.offline;

import android.util.Log;

/**
 * Stand-in for the analytics service: logs each event under the tag "Analytics".
 */
public class Analytics {

    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + "|" + action + "|" + label);
    }
}
