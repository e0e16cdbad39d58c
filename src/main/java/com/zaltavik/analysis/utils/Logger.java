/*
 * Sends SDK log lines to android.util.Log under one tag. The three debug-level methods behave the
 * same, as do the two error-level methods.
 */
package com.zaltavik.analysis.utils;

import android.util.Log;

/**
 * The SDK's log lines, under one tag.
 */
public class Logger {
    private static final String TAG = "ChannelSDK";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
