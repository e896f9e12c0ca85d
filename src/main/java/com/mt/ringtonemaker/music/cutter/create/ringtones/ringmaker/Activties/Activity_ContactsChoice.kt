/*
 * Lets the user pick a contact and stores a previously chosen ringtone as that contact's custom
 * ringtone. onCreate reads the ringtone location from the launching intent, loads every contact
 * through getContacts and shows them in a list. The search action view opens at once: each text
 * change reloads the list and hands it to the adapter, and collapsing the search closes the
 * screen. A tap arrives as a list position in onItemClicked, which writes the ringtone into that
 * contact's row and finishes. The contacts field and the adapter's data are replaced together on
 * each query, so a tapped position indexes the list that is on screen.
 */
package com.mt.ringtonemaker.music.cutter.create.ringtones.ringmaker.Activties

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.mivorio.dev58853.app253616.R
import com.mt.ringtonemaker.music.cutter.create.ringtones.ringmaker.Adapters.Adapter_Contacts
import com.mt.ringtonemaker.music.cutter.create.ringtones.ringmaker.Models.Contacts
import com.mt.ringtonemaker.music.cutter.create.ringtones.ringmaker.Utils.PermissionManager

import net.mivorio.dev58853.app253634.cutter.Utils.LocaleHelper

class Activity_ContactsChoice : AppCompatActivity(), SearchView.OnQueryTextListener {

    private var toolbar: Toolbar? = null
    private var searchView: SearchView? = null
    private var recyclerView: RecyclerView? = null
    private var contactsAdapter: Adapter_Contacts? = null
    /**
     * The current result list, which onItemClicked indexes by position; it is swapped for a new
     * list on every query change.
     */
    private var contacts: ArrayList<Contacts>? = null

    /**
     * Stays null when the intent carried neither extra, and onItemClicked then ignores every tap.
     */
    private var selectedRingtoneUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleHelper.onCreate(this)

        // The ringtone may arrive as a Uri extra or, failing that, as a file path string
        selectedRingtoneUri = if (intent.extras != null) {
                // The safe cast gives null instead of throwing when the extra exists but is not a
                // Uri, so the code falls through to the path string.
                val selectedRingtoneUriFromIntent: Uri? = intent.extras!![RINGTONE_URI] as? Uri
                if (selectedRingtoneUriFromIntent != null) {
                    selectedRingtoneUriFromIntent
                } else {
                    val fullFilename = intent.getStringExtra(FILE_NAME)
                    if (fullFilename != null) {
                        // A plain path such as /sdcard/a.mp3 parses to a Uri with no scheme, and
                        // it is later stored as text without change.
                        Uri.parse(fullFilename)
                    } else {
                        null
                    }
                }
        } else {
            null
        }

        setContentView(R.layout.activity_choose_contact_cutter)
        contacts = ArrayList()

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle(R.string.contacts)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView!!.layoutManager = LinearLayoutManager(applicationContext)

        // An empty query becomes the pattern %%, which matches every contact whose display name is
        // not null.
        contacts = getContacts(this, "")

        contactsAdapter = Adapter_Contacts(this, contacts!!)
        recyclerView!!.adapter = contactsAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        searchView =
            MenuItemCompat.getActionView(menu.findItem(R.id.menu_search)) as SearchView

        searchView!!.setOnQueryTextListener(this)
        searchView!!.isIconified = false

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search), object :
            MenuItemCompat.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            // Collapsing the search also leaves the screen, because finish() is called before the
            // method returns.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                finish()
                return false
            }
        })

        // The item is expanded at once, so the screen starts with the search field open.
        menu.findItem(R.id.menu_search).expandActionView()

        return super.onCreateOptionsMenu(menu)
    }

    fun onItemClicked(adapterPosition: Int) {
        // A false result from the permission check drops the tap, and nothing retries it.
        if (contacts == null || !PermissionManager.checkAndRequestContactsPermissions(this)) return
        if(selectedRingtoneUri == null) return

        // A position past the end of the list is ignored without any message.
        if (adapterPosition < contacts!!.size) {
            val contact = contacts!![adapterPosition]

            // For a contact id of 42, this appends /42 to the contacts content URI, so the update
            // applies to that row alone.
            val personUri =
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.mContactId)

            val values = ContentValues()
            values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, contact.mContactId)
            // The ringtone is saved in its string form, exactly as it was received.
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, selectedRingtoneUri.toString())
            contentResolver.update(personUri, values, null, null)

            val toastText = this.resources.getText(R.string.Edit_Done_Toast).toString() + " " +
                    contact.mName
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show()

            finish()
        }
    }

    /**
     * The provider is queried again on every keystroke, and returning false leaves the default
     * handling in place.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        contacts = getContacts(this, newText)
        contactsAdapter!!.updateData(contacts!!)
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    companion object {
        var FILE_NAME: String = "FILE_NAME"
        var RINGTONE_URI: String = "RINGTONE_URI"

        @SuppressLint("Recycle")
        fun getContacts(context: Context, searchQuery: String): ArrayList<Contacts> {
            // Match display names containing the search text; the text is bound as an argument
            val where = "(" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?)"
            val whereArgs = arrayOf("%" + searchQuery + "%")

            val output = ArrayList<Contacts>()

            val cr = context.contentResolver

            // Starred contacts come first, then the most often contacted, then the most recently
            // contacted, with alphabetical order as the last tie-breaker.
            val sortOrder =
                ContactsContract.Contacts.STARRED + " DESC, " + ContactsContract.Contacts.TIMES_CONTACTED + " DESC, " + ContactsContract.Contacts.LAST_TIME_CONTACTED + " DESC, " + ContactsContract.Contacts.DISPLAY_NAME + " ASC"

            val columns = arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.CUSTOM_RINGTONE,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LAST_TIME_CONTACTED,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.TIMES_CONTACTED,
                ContactsContract.Contacts.PHOTO_ID
            )

            val cursor =
                cr.query(ContactsContract.Contacts.CONTENT_URI, columns, where, whereArgs, sortOrder)

            // A null cursor or a query with no matches gives an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // These indices follow the columns array: 0 is _ID, 2 is DISPLAY_NAME and 6 is
                    // PHOTO_ID. If that array is reordered, these numbers must change with it.
                    val name = cursor.getString(2)
                    val id = cursor.getString(0)
                    val photo_id = cursor.getInt(6)
                    output.add(Contacts(name, id, photo_id))
                } while (cursor.moveToNext())
            }
            // The cursor is closed on every path where it exists, including when it held no rows.
            cursor?.close()
            return output
        }
    }
}
