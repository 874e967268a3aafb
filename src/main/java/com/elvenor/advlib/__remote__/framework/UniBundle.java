/*
 * Static get and put helpers over one private preferences file, reached through ContextUtils, so
 * setAppContext must run before any call.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvenor.advlib.__remote__.core.proto.utils.ContextUtils;

/**
 * Small values kept across launches in the app's SharedPreferences.
 */
public class UniBundle {

    private static SharedPreferences getPreferences() {
        return ContextUtils.getAppContext().getSharedPreferences("uni_bundle", Context.MODE_PRIVATE);
    }

    public static int getInt(String key) {
        // A key that was never written reads as 0.
        return getPreferences().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        // apply writes to disk in the background, while later reads in the same process see the
        // new value at once.
        getPreferences().edit().putInt(key, value).apply();
    }

    public static String getString(String key) {
        return getPreferences().getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
