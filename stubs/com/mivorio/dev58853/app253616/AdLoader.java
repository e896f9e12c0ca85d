/*
 * Stand-in for the ad service: it shows no ad. The screens hand it the layout that would hold the
 * ad, which stays empty.
 */
package com.mivorio.dev58853.app253616;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
    }

    public static void reset() {
    }
}
