/*
 * Static info, error and verbose wrappers over android.util.Log; each passes the caller's tag
 * through unchanged and converts the message with String.valueOf.
 */
package com.bralevo;

import android.util.Log;

/**
 * The app's log lines, written to android.util.Log. A null message (for example an exception
 * without one) is written as "null" instead of making Log throw.
 */
public class PokerLog {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
