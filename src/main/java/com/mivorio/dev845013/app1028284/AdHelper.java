/*
 * Gives the screens two static calls, one to fill an ad container and one to run when an activity
 * restarts; both return straight away.
 */
package com.mivorio.dev845013.app1028284;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad and leaves the container
 * empty, so that the screens' ad calls run.
 */
public final class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }
}
