/*
 * Stand-in for the Parse SDK's entry point (com.parse.Parse); the old push API the app uses is served by no registry.
 * It sends nothing anywhere: it only notes the application id in the log and keeps the log level for the stand-in classes.
 */
package com.parse;

import android.content.Context;
import android.util.Log;

public class Parse {
    public static final int LOG_LEVEL_VERBOSE = Log.VERBOSE;

    static int logLevel = Log.ERROR;

    private Parse() {
    }

    public static void initialize(Context context, String appId, String key) {
        log(Log.DEBUG, "initialize: " + appId);
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    static void log(int level, String message) {
        if (level >= logLevel) {
            Log.println(level, "Parse", message);
        }
    }
}
