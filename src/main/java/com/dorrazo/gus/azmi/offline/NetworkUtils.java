/*
 * Answers connectivity checks from the active network of a stored application context. Until init
 * runs, both checks return false.
 */
package com.dorrazo.gus.azmi.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private static Context appContext;

    /** Called by the app's screens, so that the checks below need no Context. */
    static void init(Context context) {
        // The application context is stored instead of the caller's, so this static field does not
        // hold a finished screen.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) return null;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isInternetAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifiAvailable() {
        NetworkInfo network = activeNetwork();
        // True only when the active network is connected and is Wi-Fi; a connected mobile network
        // gives false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
