/*
 * Immutable holder of an ad request's slot id and its extras Bundle. The Bundle is kept as given,
 * so later changes to it are seen here.
 */
package com.elvenor.advlib.core;

import android.os.Bundle;

/**
 * An app's request for an ad: the slot and the extras that the SDK reads, such as
 * TBLiteManager's flag.
 */
public class AdRequestParam {

    private final String adslotID;
    private final Bundle extraBundle;

    public AdRequestParam(String adslotID, Bundle extraBundle) {
        this.adslotID = adslotID;
        this.extraBundle = extraBundle;
    }

    public String getAdslotID() {
        return adslotID;
    }

    public Bundle getExtraBundle() {
        return extraBundle;
    }
}
