/*
 * Passes a debug message and its tag straight to Android's Log.d.
 */
package com.dalrevel.elbenix.util;

import android.util.Log;

public class LogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
