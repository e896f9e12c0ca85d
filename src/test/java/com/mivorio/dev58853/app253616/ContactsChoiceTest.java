/*
 * Tests Activity_ContactsChoice against an in-memory SQLite contacts table, registered as the
 * provider for the contacts authority and seeded with five contacts in setUp. The helpers start
 * the screen, lay out its list at a fixed size so every row exists as a child view, read the row
 * texts and tap a row. The tests check the list order, the search filter, that query cursors are
 * closed, and that collapsing the search closes the screen. They also check that a tap stores the
 * ringtone URI or file path only when contacts permission is granted and a ringtone was handed in.
 */
package com.mivorio.dev58853.app253616;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mt.ringtonemaker.music.cutter.create.ringtones.ringmaker.Activties.Activity_ContactsChoice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsChoiceTest {

    private static final Uri RINGTONE = Uri.parse("content://media/external/audio/media/7");
    private static final String[] CONTACTS_PERMISSIONS =
            {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    /** Stands in for the phone's contacts provider: a contacts table that answers the screen's query and update. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * An in-memory database created in onCreate, so each test gets its own table.
         */
        SQLiteDatabase db;
        /**
         * Every cursor handed out is kept, so a test can check that the screen closed it.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, custom_ringtone TEXT,"
                    + " last_time_contacted INTEGER, starred INTEGER, times_contacted INTEGER, photo_id INTEGER)");
            return true;
        }

        void add(long id, String name, int starred, int timesContacted, long lastContacted) {
            // The values fill the columns in table order: id, name, a NULL ringtone, last
            // contacted, starred, times contacted and photo 0.
            db.execSQL("INSERT INTO contacts VALUES (?, ?, NULL, ?, ?, ?, 0)",
                    new Object[]{id, name, lastContacted, starred, timesContacted});
        }

        /**
         * Returns null while the contact has no ringtone; a missing id would leave the cursor with
         * no row to read.
         */
        String ringtone(long id) {
            try (Cursor c = db.rawQuery("SELECT custom_ringtone FROM contacts WHERE _id = ?", new String[]{"" + id})) {
                c.moveToFirst();
                return c.getString(0);
            }
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored; the projection, selection and sort order come straight from the
            // screen's query.
            Cursor cursor = db.query("contacts", projection, selection, args, null, null, sortOrder);
            cursors.add(cursor);
            return cursor;
        }

        // Like the real provider, an update of one contact takes its options (here the ringtone) only
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            ContentValues options = new ContentValues();
            options.put(Contacts.CUSTOM_RINGTONE, values.getAsString(Contacts.CUSTOM_RINGTONE));
            // The contact is picked by the last path segment of the URI, so the screen must update
            // a single contact's URI.
            return db.update("contacts", options, "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    private Application app;
    private ContactsProvider contacts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered under the contacts authority, so the screen's queries and updates reach this
        // table.
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Cara is the only starred contact and Bob has 5 contacts; Ann, Dan and Abe have 1 each,
        // with Dan and Abe last contacted at 200 and Ann at 100.
        contacts.add(1, "Ann", 0, 1, 100);
        contacts.add(2, "Bob", 0, 5, 0);
        contacts.add(3, "Cara", 1, 0, 0);
        contacts.add(4, "Dan", 0, 1, 200);
        contacts.add(5, "Abe", 0, 1, 200);
    }

    private Activity_ContactsChoice start(Intent intent) {
        // setup() runs the activity through create, start and resume; idling then runs whatever it
        // posted to the main looper.
        Activity_ContactsChoice activity = Robolectric.buildActivity(Activity_ContactsChoice.class,
                intent.setClass(app, Activity_ContactsChoice.class)).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static Intent withRingtone() {
        return new Intent().putExtra(Activity_ContactsChoice.Companion.getRINGTONE_URI(), RINGTONE);
    }

    private static RecyclerView list(Activity_ContactsChoice activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Measuring and laying out at 480 by 2000 gives the list room to create a child view for
        // every row, so child index equals row index.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static List<String> rows(Activity_ContactsChoice activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is expected to be a TextView showing the contact's name.
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity_ContactsChoice activity, int row) {
        list(activity).getChildAt(row).performClick();
    }

    @Test
    public void listsContactsStarredAndMostContactedFirstAndSearchFiltersByName() {
        Activity_ContactsChoice activity = start(withRingtone());
        // Starred Cara comes first, then Bob with 5 contacts. Of the three with 1, Abe and Dan
        // (last contacted at 200) come before Ann (100), and Abe comes before Dan by name.
        assertEquals(Arrays.asList("Cara", "Bob", "Abe", "Dan", "Ann"), rows(activity));

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // The search view starts out expanded.
        assertTrue(search.isActionViewExpanded());
        ((SearchView) search.getActionView()).setQuery("an", false);
        // The query "an" leaves Dan and Ann in the same relative order, so Ann is matched whatever
        // the case of its letters.
        assertEquals(Arrays.asList("Dan", "Ann"), rows(activity));
        // each query's cursor is closed once its rows are read
        for (Cursor cursor : contacts.cursors) {
            assertTrue(cursor.isClosed());
        }

        // collapsing the search closes the screen
        search.collapseActionView();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingAContactWithPermissionGivesItTheRingtoneAndCloses() {
        shadowOf(app).grantPermissions(CONTACTS_PERMISSIONS);
        Activity_ContactsChoice activity = start(withRingtone());
        // Row 1 is Bob, id 2, and only his ringtone is written; Cara, id 3, keeps none.
        tap(activity, 1);
        assertEquals(RINGTONE.toString(), contacts.ringtone(2));
        assertNull(contacts.ringtone(3));
        // The toast is the done text followed by a space and the contact's name.
        assertEquals(app.getString(R.string.Edit_Done_Toast) + " Bob", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // a ringtone handed in as a file name is stored as that path
        activity = start(new Intent().putExtra(Activity_ContactsChoice.Companion.getFILE_NAME(), "/sdcard/tone.mp3"));
        tap(activity, 0);
        assertEquals("/sdcard/tone.mp3", contacts.ringtone(3));
    }

    @Test
    public void withoutPermissionOrRingtoneNothingIsWritten() {
        shadowOf(app).denyPermissions(CONTACTS_PERMISSIONS);
        Activity_ContactsChoice activity = start(withRingtone());
        tap(activity, 0);
        // Without permission, the tap requests both contacts permissions, writes nothing and
        // leaves the screen open.
        assertArrayEquals(CONTACTS_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(contacts.ringtone(3));
        assertFalse(activity.isFinishing());

        shadowOf(app).grantPermissions(CONTACTS_PERMISSIONS);
        // With permission but no ringtone extra, a tap still writes nothing and the screen stays
        // open.
        activity = start(new Intent());
        tap(activity, 0);
        assertNull(contacts.ringtone(3));
        assertFalse(activity.isFinishing());
    }
}
