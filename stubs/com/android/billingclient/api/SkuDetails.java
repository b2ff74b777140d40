/*
 * Stand-in for the Play Billing library's SkuDetails: one catalogue item as the store's JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    public final JSONObject b;

    public SkuDetails(String json) throws JSONException {
        // No check that the SKU and type are set, unlike the library's SkuDetails, which throws
        // IllegalArgumentException when either is empty.
        b = new JSONObject(json);
    }

    /** The item's SKU. */
    public String a() {
        return b.optString("productId");
    }
}
