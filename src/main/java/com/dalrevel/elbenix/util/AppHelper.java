package com.dalrevel.elbenix.util;

import com.dalrevel.elbenix.DMSApplication;

public class AppHelper {

    /**
     * Reports the screen now shown. No analytics service is bound, so the report is a log entry.
     */
    public static void setup(DMSApplication app, String screenName) {
        ErrorLogger.logInfo("AppHelper - notifyCurrentScreen", screenName);
    }
}
