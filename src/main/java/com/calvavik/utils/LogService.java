package com.calvavik.utils;

import android.util.Log;

/**
 * The app's logging, through android.util.Log at debug level.
 */
public class LogService {

    /**
     * Callers pass exception messages, which may be null; Log rejects a null message, so it is
     * written as "null".
     */
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
