/*
 * Static checks on a Uri's scheme that decide where a followed link goes: to one of the app's
 * screens, into the WebView, or out to another app.
 */
package com.mivorio.dev58853.app253616;

import android.net.Uri;

/**
 * Sorts the links that the web page follows: the app's own links, those the WebView loads itself,
 * and how a link is shown in a message.
 */
public class UriChecks {

    /**
     * A link to one of the app's own screens (scheme "mivorio").
     */
    public static boolean isAppLink(Uri uri) {
        // The comparison starts from the literal, so a relative Uri, whose scheme is null, gives
        // false instead of throwing.
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Web and local pages stay in the WebView; any other scheme is for another app.
     */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme);
    }

    /**
     * A tel link as the dialer takes it: "tel://123" becomes "tel:123".
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /**
     * Gives the full encoded form with its escapes kept; formatForDisplay gives the decoded text.
     */
    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /**
     * A link as a reader sees it, with its escapes decoded.
     */
    public static String formatForDisplay(String url) {
        return Uri.decode(url);
    }
}
