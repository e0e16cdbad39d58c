package com.zaltavik.analysis.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored strings, in its own SharedPreferences.
 */
public class PrefsStore {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("channel_sdk", Context.MODE_PRIVATE);
    }

    public static boolean isInitialized() {
        return prefs != null;
    }

    /**
     * Returns null when the key is absent or the store is not initialized.
     */
    public static String getString(String key) {
        return prefs == null ? null : prefs.getString(key, null);
    }

    public static void putString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }
}
