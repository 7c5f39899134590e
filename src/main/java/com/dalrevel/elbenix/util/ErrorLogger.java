package com.dalrevel.elbenix.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dalrevel.elbenix.DMSApplication;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging and user messages. Every entry goes to logcat and, once initLogRoller has run, to the
 * log file. Nothing here throws: the methods are called inside catch blocks and from worker
 * threads, and a failure to log or to show a toast is dropped.
 */
public class ErrorLogger {

    private static final String TAG = "ElbeNix";
    private static File logFile;

    /**
     * Starts a new log file, logs/elbenix.log in the app's external files folder (or its cache
     * folder without external storage). The previous run's file is kept as elbenix.log.1.
     */
    public static void initLogRoller() {
        try {
            Context context = DMSApplication.getInstance();
            File dir = context.getExternalFilesDir("logs");
            if (dir == null) {
                dir = context.getCacheDir();
            }
            dir.mkdirs();
            File file = new File(dir, "elbenix.log");
            File previous = new File(dir, "elbenix.log.1");
            if (file.exists()) {
                previous.delete();
                file.renameTo(previous);
            }
            logFile = file;
            write(Log.INFO, TAG, "Log started");
        } catch (Throwable t) {
            Log.w(TAG, "ErrorLogger - initLogRoller: no log file", t);
        }
    }

    public static void log(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void logInfo(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void logMessage(String message) {
        write(Log.INFO, TAG, message);
    }

    public static void logMessage(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void logError(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    /**
     * The flags the callers pass are kept for them; every entry is logged the same way.
     */
    public static void logError(String tag, String message, boolean flag1, boolean flag2) {
        write(Log.ERROR, tag, message);
    }

    public static void logError(String tag, Throwable ex, boolean flag1, boolean flag2, boolean flag3) {
        logException(tag, ex, flag1, flag2, flag3);
    }

    public static void logException(String tag, Throwable ex, boolean flag1, boolean flag2, boolean flag3) {
        write(Log.ERROR, tag, StringUtils.getStackTrace(ex));
    }

    public static void showError(String message) {
        toast(Log.ERROR, message, Toast.LENGTH_LONG);
    }

    public static void showWarning(String message) {
        toast(Log.WARN, message, Toast.LENGTH_LONG);
    }

    public static void warn(String message) {
        toast(Log.WARN, message, Toast.LENGTH_LONG);
    }

    public static void showAlert(String message) {
        toast(Log.WARN, message, Toast.LENGTH_LONG);
    }

    public static void showMessage(String message) {
        toast(Log.INFO, message, Toast.LENGTH_SHORT);
    }

    public static void showSuccess(String message) {
        toast(Log.INFO, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(String message) {
        toast(Log.INFO, message, Toast.LENGTH_SHORT);
    }

    /**
     * Logs the message and shows it as a toast on the main thread, whichever thread calls.
     */
    private static void toast(int priority, final String message, final int duration) {
        write(priority, TAG, message);
        try {
            final Context context = DMSApplication.getInstance();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(context, message, duration).show();
                    } catch (Throwable t) {
                        Log.w(TAG, "ErrorLogger - toast", t);
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "ErrorLogger - toast", t);
        }
    }

    private static synchronized void write(int priority, String tag, String message) {
        try {
            Log.println(priority, TAG, tag + ": " + message);
            if (logFile != null) {
                FileWriter writer = new FileWriter(logFile, true);
                try {
                    writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + "VDIWE".charAt(priority - Log.VERBOSE) + " " + tag + ": " + message + "\n");
                } finally {
                    writer.close();
                }
            }
        } catch (Throwable t) {
        }
    }
}
