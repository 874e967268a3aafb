/*
 * Adds a one-call show that sets the title and shows the count.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;

public class AddCoinToastNew extends AddCoinToast {

    public AddCoinToastNew(Context context) {
        super(context);
    }

    public void show(int coins, String title) {
        // The title stays set on the instance for later show calls.
        title(title).show(coins);
    }
}
