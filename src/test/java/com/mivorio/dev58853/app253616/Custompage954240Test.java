/*
 * Drives the Custompage954240 activity under Robolectric to check which asset page its WebView
 * loads, how its WebViewClient hands non-web links to other apps, and how load errors, the refresh
 * item and the back key behave. Each test builds a fresh activity through open, which can add a
 * page name extra. Results are read from the WebView shadow's last loaded URL and from the
 * activity shadow's queue of started intents. Client callbacks are called by hand, so each test
 * controls the order in which load events happen.
 */
package com.mivorio.dev58853.app253616;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custompage954240Test {

    /**
     * The URL the tests expect when no page is named or when the named page is refused; it is
     * compared with the shadow's last loaded URL.
     */
    private static final String HOME = "file:///android_asset/Custompage954240/index.html";

    /**
     * setup runs the whole create, start and resume lifecycle, so the WebView has already loaded
     * before a test reads it; a null page leaves the extra out to test the default.
     */
    private static Custompage954240 open(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage954240.class);
        if (page != null) {
            intent.putExtra("com.mivorio.dev58853.app253616.NAVIGATION_PAGE", page);
        }
        return Robolectric.buildActivity(Custompage954240.class, intent).setup().get();
    }

    /**
     * The shadow records loadUrl calls without rendering anything, so this is the URL last asked
     * for.
     */
    private static String lastUrl(Custompage954240 activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void loadsTheShippedPageOrTheNamedOne() throws Exception {
        // Opening both assets first makes the test fail with an IOException if a shipped page is
        // missing, rather than on a puzzling URL mismatch.
        RuntimeEnvironment.getApplication().getAssets().open("Custompage954240/index.html").close();
        RuntimeEnvironment.getApplication().getAssets().open("Custompage954240/more.html").close();
        assertEquals(HOME, lastUrl(open(null)));
        assertEquals("file:///android_asset/Custompage954240/more.html", lastUrl(open("/more.html")));
        // A name that climbs out of the asset folder with .. segments gets the home page instead
        // of being resolved.
        assertEquals(HOME, lastUrl(open("/../../databases/x.html")));
    }

    @Test
    public void routesLinksToTheirApps() {
        Custompage954240 activity = open(null);
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Each pair is a link and the intent action expected for it; only the tel link is dialled
        // rather than viewed.
        String[][] cases = {
                {"tel:123", Intent.ACTION_DIAL},
                {"mailto:a@b.c", Intent.ACTION_VIEW},
                {"geo:1,2", Intent.ACTION_VIEW},
                {"market://details?id=x", Intent.ACTION_VIEW},
                {"vnd.youtube:abc", Intent.ACTION_VIEW},
                {"whatsapp://send?text=hi", Intent.ACTION_VIEW}};
        for (String[] c : cases) {
            assertTrue(c[0], client.shouldOverrideUrlLoading(view, c[0]));
            // getNextStartedActivity removes the intent from the queue, so each loop pass sees
            // only the intent its own link started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[1], started.getAction());
            assertEquals(c[0], started.getDataString());
        }
        // web links stay in the WebView
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // no app for the link: its toast
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(view, "mailto:a@b.c");
        assertEquals("No email app is set up", ShadowToast.getTextOfLatestToast());
        // An unknown scheme still returns true when it cannot be opened, so the WebView never
        // tries to load it itself.
        assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://page"));
        assertEquals("Failed to open mivorio://page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorOffersRetryAndRefreshAndBackWalkHistory() {
        Custompage954240 activity = open(null);
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Drains tasks queued during setup before the client callbacks are driven by hand.
        shadowOf(Looper.getMainLooper()).idle();
        client.onPageStarted(view, HOME, null);
        // while the page loads, the refresh item shows its progress view
        assertTrue(activity.refreshItem.isActionViewExpanded());
        // After a host lookup error, about:blank replaces the page and a dialog appears whose
        // positive button reloads HOME.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", HOME);
        assertEquals("about:blank", lastUrl(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, lastUrl(activity));

        view.loadUrl("file:///android_asset/Custompage954240/more.html");
        // Refresh loads HOME even though more.html was the last URL loaded.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(HOME, lastUrl(activity));

        // Two history entries let one back press go back once and leave nothing further back.
        shadowOf(view).pushEntryToHistory(HOME);
        shadowOf(view).pushEntryToHistory("file:///android_asset/Custompage954240/more.html");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(view.canGoBack());

        // once the renderer is gone, back goes to the activity
        assertTrue(client.onRenderProcessGone(view, null));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
