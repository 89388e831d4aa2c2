/*
 * One static method per Android log level passes the tag and message on unchanged, with no
 * filtering or formatting added on the way.
 */
package com.garbelix.wrapper.util;

import android.util.Log;

/**
 * Log helpers of the wrapper. Every call hands on to {@link Log} with the same tag and message.
 */
public class LogUtils {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * This form also hands Log the throwable, whose stack trace is printed after the message.
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
