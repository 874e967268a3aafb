/*
 * Finds the banner that hosts a view by walking up its parent chain.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.utils;

import android.view.View;
import android.view.ViewParent;

import com.elvenor.advlib.ui.banner.ADBanner;

public class AdsObjectHelper {

    /**
     * The nearest ADBanner among the view's parents, or null.
     */
    public static ADBanner getADBanner(View view) {
        ViewParent parent = view.getParent();
        // Stops at the first ADBanner or at the top of the tree, where getParent gives null; a
        // view that is not attached gives null at once.
        while (parent != null && !(parent instanceof ADBanner)) {
            parent = parent.getParent();
        }
        return (ADBanner) parent;
    }
}
