/*
 * Prepares links for other apps. applyFlags returns the very Uri it is given, so its order
 * relative to toExternalUri never changes the result.
 */
package com.mivorio.dev58853.app253616;

import android.net.Uri;

/**
 * Turns the web page's links into the form other apps take.
 */
public class UriIntents {

    /**
     * Hands the link on for the given flags. The flags are kept as the caller gives them; no
     * flag changes the link.
     */
    public static Uri applyFlags(Uri uri, int flags) {
        return uri;
    }

    /**
     * The link for another app: intent filters match schemes case-sensitively, so the scheme is
     * lower-cased.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
