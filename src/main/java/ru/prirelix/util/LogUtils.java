/*
 * Thin wrappers over android.util.Log that write only while ENABLE_LOG is set; null messages
 * become "(null)", and the Exception overloads log the exception's message.
 */
package ru.prirelix.util;

import android.util.Log;

public class LogUtils {

    /**
     * Every method checks this flag first; it is private and never assigned here, so every call
     * writes nothing.
     */
    private static boolean ENABLE_LOG = false;

    public static void d(String tag, String msg) {
        if (ENABLE_LOG) {
            Log.d(tag, msg == null ? "(null)" : msg);
        }
    }

    public static void d(String tag, Exception e) {
        if (ENABLE_LOG) {
            d(tag, e.getMessage());
            e.printStackTrace();
        }
    }

    public static void e(String tag, String msg) {
        if (ENABLE_LOG) {
            Log.e(tag, msg == null ? "(null)" : msg);
        }
    }

    public static void e(String tag, Exception e) {
        if (ENABLE_LOG) {
            // Logs only the message, without a stack trace; a null exception logs "(null)".
            e(tag, e != null ? e.getMessage() : "(null)");
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        if (ENABLE_LOG) {
            Log.e(tag, msg == null ? "(null)" : msg, e);
        }
    }
}
