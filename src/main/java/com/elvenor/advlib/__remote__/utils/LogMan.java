/*
 * Logs under one fixed tag, at debug level unless the call marks it as an error.
 */
package com.elvenor.advlib.__remote__.utils;

import android.util.Log;

public class LogMan {

    private static final String TAG = "advlib";

    public static void wqculog(String text) {
        wqculog(false, text);
    }

    public static void wqculog(boolean isError, String text) {
        // Log.println takes the priority as a value, so one call covers both levels.
        Log.println(isError ? Log.ERROR : Log.DEBUG, TAG, text);
    }
}
