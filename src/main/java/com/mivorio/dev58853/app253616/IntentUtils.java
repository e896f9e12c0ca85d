/*
 * Static helpers that turn links into intents and start them: store links, the app's own links,
 * browser addresses and the sms schemes.
 */
package com.mivorio.dev58853.app253616;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in other apps: store links, the app's own links, browser links and the intents
 * for the web page's external schemes.
 */
public class IntentUtils {

    /**
     * This build is for Google Play, so the Amazon and other store branches are off.
     */
    public static boolean isAmazonMarket() {
        // Always false here, so callers' branches for these stores never run.
        return false;
    }

    public static boolean isAlternativeMarket() {
        return false;
    }

    /**
     * The Amazon link part for a "details?id=<package>" link ("android?p=<package>"), or "" when
     * the link names no package.
     */
    public static String getAmazonPackage(String link) {
        // Only the first "id=" in the link counts.
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        // "details?id=com.a.b&hl=en" gives "com.a.b", so the result is "android?p=com.a.b".
        String packageName = link.substring(start + 3);
        int end = packageName.indexOf('&');
        if (end >= 0) {
            packageName = packageName.substring(0, end);
        }
        // "details?id=" with nothing after it gives "".
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /**
     * The store link under the plain "market://" scheme that any store app takes.
     */
    public static String getAlternativeMarketLink(Context context, String link) {
        return "market://" + link;
    }

    /**
     * Opens the app link, or the web link when no app takes it.
     */
    public static void openLink(Context context, String appLink, String webLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
        } catch (ActivityNotFoundException e) {
            // The browser fallback can itself throw ActivityNotFoundException, which then leaves
            // this method.
            openInBrowser(context, webLink);
        }
    }

    /**
     * Opens one of the app's own links in this app; false when none of its screens takes it.
     */
    public static boolean openAppLink(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Limiting the intent to this package stops another app from taking the link.
        intent.setPackage(context.getPackageName());
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Throws ActivityNotFoundException when no app opens the address.
     */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent for a link of the given scheme: sms and smsto write a message, others view it.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        // Only sms and smsto get SENDTO; every other scheme, tel and mailto included, is viewed.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
