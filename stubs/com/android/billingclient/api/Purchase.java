/*
 * Stand-in for the Play Billing library's Purchase (order id, signature, the store's JSON) and its
 * query result Purchase.a_2 (the purchases and the billing result).
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    public final String a;
    public final String b;
    public final JSONObject c;

    public Purchase(String json, String signature) throws JSONException {
        c = new JSONObject(json);
        a = c.optString("orderId");
        b = signature;
    }

    public static class a_2 {
        public final List<Purchase> a;
        public final y0.e_2 b;

        public a_2(y0.e_2 result, List<Purchase> purchases) {
            b = result;
            a = purchases;
        }
    }
}
