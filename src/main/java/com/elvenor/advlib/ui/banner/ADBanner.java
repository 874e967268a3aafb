/*
 * FrameLayout subclass that AdsObjectHelper looks for among a view's parents.
 */
package com.elvenor.advlib.ui.banner;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view an app places to hold a banner.
 */
public class ADBanner extends FrameLayout {

    public ADBanner(Context context) {
        super(context);
    }
}
