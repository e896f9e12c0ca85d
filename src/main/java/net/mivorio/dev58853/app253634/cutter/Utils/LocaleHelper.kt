/*
 * Applies a language the user picked, read from the default shared preferences, to the default
 * locale and to the activity's resources; with nothing stored, both are left as they are.
 */
package net.mivorio.dev58853.app253634.cutter.Utils

import android.app.Activity
import android.content.res.Configuration
import android.preference.PreferenceManager
import java.util.Locale

object LocaleHelper {

    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"

    // Applies the language stored in the app's preferences, if one is stored
    fun onCreate(activity: Activity) {
        val language = PreferenceManager.getDefaultSharedPreferences(activity)
            .getString(SELECTED_LANGUAGE, null) ?: return
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = activity.resources
        // A copy is changed and then handed to updateConfiguration, so the live configuration
        // object is not edited in place.
        val configuration = Configuration(resources.configuration)
        configuration.locale = locale
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
