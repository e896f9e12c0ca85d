/*
 * Stand-in for the analytics service: each event is written to the log.
 */
package com.mivorio.dev58853.app253616;

import android.util.Log;

public class Analytics {

    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
