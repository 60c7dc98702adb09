/*
 * Thin static wrappers over android.util.Log: the tagged methods log a message under the caller's
 * tag, and the Throwable methods log under the fixed TAG.
 */
package com.zentebex.dignosis.util;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log.
 */
public class Logger {

    private static final String TAG = "Dignosis";

    public static void logInfo(String tag, String msg) {
        // String.valueOf turns a null message into the text null, so Log never receives null.
        Log.i(tag, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logNotice(String tag, String msg) {
        // Logs at info level, the same as logInfo.
        Log.i(tag, String.valueOf(msg));
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * A fatal error is logged as a wtf entry, any other as an error.
     */
    public static void logError(boolean fatal, Throwable throwable) {
        if (fatal) {
            Log.wtf(TAG, throwable);
        } else {
            Log.e(TAG, String.valueOf(throwable), throwable);
        }
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
