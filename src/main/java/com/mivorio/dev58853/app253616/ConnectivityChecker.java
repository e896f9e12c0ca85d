/*
 * Static network checks over one stored application context, which init must set before any check
 * runs.
 */
package com.mivorio.dev58853.app253616;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Network state for the cache service and the soundboards. AudioCacheService hands it the
 * application context when it is created; the soundboards call it only while that service is bound.
 */
public class ConnectivityChecker {

    private static Context context;

    static void init(Context c) {
        // The application context is kept rather than the caller's, so no activity or service is
        // held by this static field.
        context = c.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        // Throws NullPointerException if init has not run yet, since context is still null.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when Wi-Fi is switched on.
     */
    public static boolean isWifi() {
        // Reports whether the Wi-Fi radio is enabled, not whether a Wi-Fi network is connected or
        // active.
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }
}
