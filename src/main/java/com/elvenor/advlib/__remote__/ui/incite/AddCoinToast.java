/*
 * Shows a short toast that announces a coin award, with a title set fluently.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;

/**
 * Tells the user, under a title, how many coins were added.
 */
public class AddCoinToast {

    private final Context mContext;
    private String mTitle = "";

    public AddCoinToast(Context context) {
        mContext = context;
    }

    public AddCoinToast title(String title) {
        mTitle = title;
        return this;
    }

    public void show(int coins) {
        // The text joins the title, a plus sign, the count and a fixed suffix; a title set to null
        // shows as the word null.
        ToastUtils.showShort(mContext, mTitle + " +" + coins + "金币");
    }
}
