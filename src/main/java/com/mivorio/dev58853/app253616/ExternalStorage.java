/*
 * Two checks of the external storage state, one for reading and one for writing.
 */
package com.mivorio.dev58853.app253616;

import android.os.Environment;

/**
 * State of the external storage, for the soundboards' cache sync.
 */
public class ExternalStorage {

    /**
     * True when the external storage is mounted, read-only or not.
     */
    public static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when the external storage is mounted for writing.
     */
    public static boolean isWritable() {
        // A read-only mount counts as readable but not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
