package com.dalrevel.elbenix.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class StringUtils {

    /**
     * The stack trace as printed by printStackTrace; "" for null.
     */
    public static String getStackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String getStackTraceString(Throwable t) {
        return getStackTrace(t);
    }

    public static String stackTraceToString(Throwable t) {
        return getStackTrace(t);
    }

    public static String exceptionToString(Throwable t) {
        return getStackTrace(t);
    }

    /**
     * True for null or "". White space counts as text here; see isBlank.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean stringIsNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /**
     * True for null, "" or white space only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Minutes and seconds, e.g. 75 gives "01:15".
     */
    public static String formatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
