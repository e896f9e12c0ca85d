/*
 * Checks that Market321715.runIntent opens the store app link when an app resolves it and
 * otherwise falls back to the web store address. answer registers a fake viewer activity for one
 * link in the shadow package manager, and checkActivities(true) makes unresolved intents fail, so
 * which link opens depends only on what has been registered.
 */
package com.mivorio.dev58853.app253616;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Market321715Test {

    private static final String MARKET = "market://details?id=com.mivorio.dev58853.app253616";
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.mivorio.dev58853.app253616";

    @Test
    public void opensTheStoreAppAndFallsBackToTheWebStore() {
        Application app = RuntimeEnvironment.getApplication();
        Menu000 launcher = Robolectric.buildActivity(Menu000.class).setup().get();
        shadowOf(app).checkActivities(true);
        // At first only the web link resolves, so the market link cannot open.
        answer(app, WEB);

        // no store app: the web store address opens
        new Market321715().runIntent(launcher);
        assertEquals(WEB, shadowOf(launcher).getNextStartedActivity().getDataString());

        answer(app, MARKET);
        new Market321715().runIntent(launcher);
        assertEquals(MARKET, shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    private static void answer(Application app, String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // Taking the package name from the link's scheme keeps the two registered viewers apart.
        info.activityInfo.packageName = "viewer." + Uri.parse(link).getScheme();
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }
}
