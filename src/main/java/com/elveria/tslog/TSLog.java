package com.elveria.tslog;

import android.util.Log;

/**
 * The library's log. Levels 1 to 5 are verbose, debug, info, warn and error, and go to
 * android.util.Log at the matching priority under one tag.
 */
public class TSLog {

    private static final String TAG = "TSScale";

    public static void console(int level, String msg) {
        // Log.VERBOSE is 2 ... Log.ERROR is 6; callers may pass a null e.getMessage().
        Log.println(level + 1, TAG, String.valueOf(msg));
    }
}
