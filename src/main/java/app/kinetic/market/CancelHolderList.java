/*
 * Adapts InAppBillingApi.PurchaseCallback to the engine's ItemListener. fetchPurchases casts its
 * callback to this type and reports errors and cancels straight to listCallback, while results
 * pass through onResult.
 */
package app.kinetic.market;

import billing.InAppBillingApi;

/**
 * A purchase-list callback: hands the list, an error or a cancel to the engine's listener.
 */
public class CancelHolderList implements InAppBillingApi.PurchaseCallback {
    public final ItemListener listCallback;

    public CancelHolderList(ItemListener listCallback) {
        this.listCallback = listCallback;
    }

    @Override
    public void onResult(int responseCode, String itemQuery) {
        listCallback.onResponse(responseCode, itemQuery);
    }
}
