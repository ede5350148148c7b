package com.ixdelin.scrcpy;

import android.util.Log;

/**
 * Logs both to android.util.Log, under one tag, and to the console (errors to stderr).
 */
public final class Ln {

    private static final String TAG = "cydevia";

    private Ln() {
    }

    public static void d(String message) {
        log(Log.DEBUG, "DEBUG: ", message);
    }

    public static void i(String message) {
        log(Log.INFO, "INFO: ", message);
    }

    public static void w(String message) {
        log(Log.WARN, "WARN: ", message);
    }

    public static void e(String message) {
        log(Log.ERROR, "ERROR: ", message);
    }

    private static void log(int priority, String prefix, String message) {
        Log.println(priority, TAG, message);
        (priority == Log.ERROR ? System.err : System.out).println(prefix + message);
    }
}
