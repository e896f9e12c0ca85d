/*
 * The app's start screen: it fills a list with page titles and opens the page tapped. The two
 * arrays are read in parallel by list position, so they must keep the same length and order. A
 * null class marks the store entry, which goes through Market321715 instead of starting an
 * activity.
 */
package com.mivorio.dev58853.app253616;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's first screen: lists the pages by their titles and opens the one tapped.
 */
public class Menu000 extends AppCompatActivity {

    /**
     * Entry i here is titled for PAGE_CLASSES[i]; adding a page means adding to both arrays at the
     * same index.
     */
    private static final int[] PAGE_TITLES = {
            R.string.Audio26476_activity_title,
            R.string.Audio55402_activity_title,
            R.string.Audio614712_activity_title,
            R.string.Custompage954240_activity_title,
            R.string.Market321715_title};

    /**
     * The screen each page opens; null for the store link, which opens no screen of the app.
     */
    private static final Class<?>[] PAGE_CLASSES = {
            Audio26476.class,
            Audio55402.class,
            Audio614712.class,
            Custompage954240.class,
            null};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu000_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // Titles are looked up once when the screen is created, in the current locale.
        String[] titles = new String[PAGE_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(PAGE_TITLES[i]);
        }
        ListView pages = findViewById(R.id.pages);
        pages.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        pages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes PAGE_CLASSES directly, which only works while it has
                // as many entries as the titles list.
                if (PAGE_CLASSES[position] == null) {
                    new Market321715().runIntent(Menu000.this);
                } else {
                    startActivity(new Intent(Menu000.this, PAGE_CLASSES[position]));
                }
            }
        });
    }
}
