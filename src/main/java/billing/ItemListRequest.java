/*
 * Turns a received nonce into a purchase-information fetch by passing it on to
 * InAppBillingApi.fetchPurchases, together with the activity, item id, authorization, item list
 * and callback captured at construction. Cancels and errors skip that call and go to the
 * listCallback of the callback, which therefore must be a CancelHolderList.
 */
package billing;

import android.app.Activity;

import java.util.ArrayList;

import app.kinetic.market.CancelHolderList;

public class ItemListRequest implements InAppBillingApi.NonceCallback {
    public final Activity activity;
    public final boolean showProgress;
    public final String itemId;
    public final String authorization;
    public final ArrayList items;
    public final InAppBillingApi.PurchaseCallback callback;

    @Override
    public void onCancel() {
        ((CancelHolderList) callback).listCallback.onCancel();
    }

    /**
     * Error code 0 is used because a nonce failure carries no server code.
     */
    @Override
    public void onError(String message) {
        ((CancelHolderList) callback).listCallback.onError(0, message);
    }

    public ItemListRequest(Activity activity, boolean showProgress, String itemId, String authorization, ArrayList items, InAppBillingApi.PurchaseCallback callback) {
        this.activity = activity;
        this.showProgress = showProgress;
        this.itemId = itemId;
        this.authorization = authorization;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public void onNonce(String nonce) {
        // The null argument sits between nonce and item list; the progress message appears only
        // when showProgress is true.
        InAppBillingApi.fetchPurchases(activity, "アイテムの購入情報を取得中…。", showProgress, itemId, authorization, nonce, null, items, callback);
    }
}
