/*
 * Screen helpers for an activity: one tells large screens from small ones by the configuration's
 * size bits, and the others fix the activity's requested orientation.
 */
package com.dalrevel.elbenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class OrientationUtils {

    /**
     * A large or extra-large screen.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits, so both large and extra-large compare at or above
        // large.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void setPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void setLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
