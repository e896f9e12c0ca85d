/*
 * Checks both contacts permissions and starts the system request when either is missing; the
 * answer comes back to the activity's onRequestPermissionsResult with request code 1.
 */
package com.mt.ringtonemaker.music.cutter.create.ringtones.ringmaker.Utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object PermissionManager {

    private const val REQUEST_CONTACTS = 1

    // True when contacts can be read and written; otherwise asks for both and answers false
    fun checkAndRequestContactsPermissions(activity: Activity): Boolean {
        val permissions = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are asked for even if only one is missing, and returning here
                // means only one request is made.
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CONTACTS)
                return false
            }
        }
        return true
    }
}
