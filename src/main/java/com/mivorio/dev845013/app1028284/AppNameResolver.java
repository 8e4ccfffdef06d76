/*
 * Supplies the app name for share text in two steps: getAppNameResId returns the R.string id, and
 * getAppName turns an id into text through the given context.
 */
package com.mivorio.dev845013.app1028284;

import android.content.Context;

/** The app name the screens put in shared text. */
public final class AppNameResolver {

    /** The string resource id of the app name. */
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
