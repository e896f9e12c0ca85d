/*
 * Gives every screen the same start-up: onCreate sets the subclass's layout, makes its toolbar the
 * action bar, turns on Up when a parent is reachable, colors the status bar, logs an open event
 * and schedules a late ad load that onDestroy cancels. Up from the toolbar goes through
 * onOptionsItemSelected, which either finishes a detail screen or starts the parent that
 * getParentClass finds.
 */
package com.mivorio.dev58853.app253616;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass's layout with its Toolbar as the action bar, Up to the parent
 * that getParentClassNamesArray names, and the analytics and ad hooks.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Time after onCreate at which onDelayedAdLoad runs.
     */
    private static final long AD_LOAD_DELAY = 2000;

    /**
     * Created with the activity, so it posts to the looper of the thread that builds it;
     * delayedAdLoad therefore runs on that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Answers whether a screen can go Up to its parent. With the "material" style, Up is the
     * toolbar's home button, so it needs an action bar.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            if ("material".equals(style) && activity.getSupportActionBar() == null) {
                return false;
            }
            // When the style is not "material", a missing action bar does not matter; only a
            // resolvable parent class decides.
            return activity.getParentClass() != null;
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar's colors are known; -1 means no color.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Called a while after onCreate, for the ad that the screen loads late.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below: the layout it sets has to contain a view with id
        // toolbar, or findViewById returns null.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            if (getSupportActionBar() != null && isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // The toolbar color passed to the hook is the theme color, and -1 as text color means
            // none is given.
            onToolbarSwatchReady(ThemeHelper.getThemeColor(this), -1);
        }
        // setStatusBarColor exists only from Lollipop (API 21), so older devices keep the theme's
        // status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeHelper.getThemeColor(this));
        }
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
        // Runs onDelayedAdLoad 2000 ms later, once, unless onDestroy removes it first.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending ad load so onDelayedAdLoad never runs for a screen that is already
        // destroyed.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The options menu of a screen that inflates its own items; shown is what onCreateOptionsMenu
     * returns, whether the menu is displayed.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shown) {
        // The framework's result is ignored; the caller's shown flag alone decides the return
        // value.
        super.onCreateOptionsMenu(menu);
        return shown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only when Up is possible; otherwise it falls through to the default
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen returns to the screen that opened it; any other goes to its parent.
            if (!isDetailActivity()) {
                Intent upIntent = new Intent(this, getParentClass());
                // With CLEAR_TOP, an instance of the parent already in the task is brought forward
                // and the screens above it are closed, instead of a new parent being stacked on
                // top.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
            }
            // Runs for both kinds of screen, so the current one always leaves; returning true
            // marks the item as handled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class of getParentClassNamesArray that exists and is not this screen, or null.
     */
    private Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    // Skipping this screen's own class lets several screens share one names array:
                    // from X with the array [X, Y], the parent is Y. A name with no class behind
                    // it is skipped silently.
                    if (parent != getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return null;
    }
}
