/*
 * Reads player settings from the app's default shared preferences.
 */
package com.mivorio.dev58853.app253616;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player settings the soundboards read.
 */
public class PodcastPreferences {

    /**
     * The stored player mode, or STREAM when none is stored.
     */
    public static PlayerMode getPlayerMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An unknown stored name makes valueOf throw IllegalArgumentException.
        return PlayerMode.valueOf(prefs.getString("PLAYER_MODE", PlayerMode.STREAM.name()));
    }
}
