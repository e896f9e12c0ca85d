/*
 * Checks the Menu000 launcher's list of pages and the Up action from a page screen. The first test
 * clicks each row in turn and reads the intent it started: the first four rows open activity
 * classes in this package by name, the last opens the store link. The second test checks that Up
 * from Custompage954240 returns to Menu000 with CLEAR_TOP set and finishes the page.
 */
package com.mivorio.dev58853.app253616;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsThePagesAndOpensEach() {
        Menu000 launcher = Robolectric.buildActivity(Menu000.class).setup().get();
        ListView pages = (ListView) launcher.findViewById(R.id.pages);
        String[] titles = {"Soundboard 1", "Soundboard 2", "Soundboard 3", "Web page", "Rate this app"};
        // Four screens for five titles; the row past the end of screens expects the market link
        // instead.
        String[] screens = {"Audio26476", "Audio55402", "Audio614712", "Custompage954240"};
        assertEquals(titles.length, pages.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pages.getItemAtPosition(i));
            // A null view with an id equal to the position is enough to run the list's click
            // listener.
            pages.performItemClick(null, i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            if (i < screens.length) {
                assertEquals("com.mivorio.dev58853.app253616." + screens[i], started.getComponent().getClassName());
            } else {
                assertEquals("market://details?id=com.mivorio.dev58853.app253616", started.getDataString());
            }
        }
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        Custompage954240 page = Robolectric.buildActivity(Custompage954240.class).setup().get();
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(Menu000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }
}
