/*
 * Reads the app's theme colour and its label from a Context. getThemeName takes the id that
 * getThemeIndex returns, so the two are called in that order to get a label to show.
 */
package com.mivorio.dev58853.app253616;

import android.content.Context;
import android.util.TypedValue;

/**
 * Looks up the app's theme: its primary color, and the label that stands for the app in shared
 * texts.
 */
public class ThemeHelper {

    /**
     * The theme's colorPrimary, or -1 when the theme has none.
     */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // References are followed to their end, and only a value whose type falls in the
        // colour-int range counts; a theme without the attribute, or one that resolves to any
        // other type, gives -1.
        if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /**
     * The resource id of the app's label, 0 when the label is no resource.
     */
    public static int getThemeIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of a label resource from getThemeIndex; the app's label when it is 0.
     */
    public static String getThemeName(Context context, int labelRes) {
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        // A zero id means the manifest gave no label resource, so the label is loaded through the
        // PackageManager instead.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
