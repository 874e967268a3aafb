/*
 * Shows toasts: a long one pinned to the bottom centre, or a short one at the default place.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    public static void showBottomLong(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    public static void showShort(Context context, String text) {
        // Toast needs a looper thread, so call these on the main thread, where HttpLite's
        // callbacks already run.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
