/*
 * Holds the application context for static helpers such as UniBundle.
 */
package com.elvenor.advlib.__remote__.core.proto.utils;

import android.content.Context;

public class ContextUtils {

    private static Context sAppContext;

    /**
     * Called once by the SDK's host, with any context of the app.
     */
    public static void setAppContext(Context context) {
        // Keeps the application context rather than the given one, so no Activity is held; until
        // this runs, getAppContext returns null.
        sAppContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
