/*
 * Stand-in for the Play Store's in-app billing service, which a run binds in place of the store's
 * (intent com.android.vending.billing.InAppBillingService.BIND, package com.android.vending).
 * It answers unpaid: an empty catalogue, no purchases, and a purchase flow that the user leaves
 * without paying. Only a test's own addItem / addPurchase puts an item or a purchase in it.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayStoreService extends Binder {
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Purchases by token. */
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();

    public synchronized void addItem(String sku, String title, String description, String price) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("description", description).put("price", price));
    }

    public synchronized void addPurchase(String sku, String token, boolean acknowledged) throws JSONException {
        purchases.put(token, new JSONObject().put("orderId", "GPA." + token).put("productId", sku)
                .put("purchaseToken", token).put("purchaseState", 0).put("acknowledged", acknowledged));
    }

    /** The catalogue entries of the asked SKUs, as JSON. */
    public synchronized List<String> skuDetails(List<String> skus) {
        List<String> found = new ArrayList<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.add(catalogue.get(sku).toString());
            }
        }
        return found;
    }

    /** The owned purchases, as JSON. */
    public synchronized List<String> purchases() {
        List<String> owned = new ArrayList<>();
        for (JSONObject purchase : purchases.values()) {
            owned.add(purchase.toString());
        }
        return owned;
    }

    /** Shows the store's purchase dialog for a SKU: the user leaves it without paying. */
    public int launchFlow(Context context, String sku) {
        context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .setPackage(context.getPackageName()).putExtra("RESPONSE_CODE", 1));
        return 0;
    }

    /** 0 when the token is owned (now acknowledged), else 8 ITEM_NOT_OWNED. */
    public synchronized int acknowledge(String token) {
        JSONObject purchase = purchases.get(token);
        if (purchase == null) {
            return 8;
        }
        try {
            purchase.put("acknowledged", true);
        } catch (JSONException e) {
            return 6;
        }
        return 0;
    }

    /** 0 when the token was owned (now gone), else 8 ITEM_NOT_OWNED. */
    public synchronized int consume(String token) {
        return purchases.remove(token) != null ? 0 : 8;
    }
}
