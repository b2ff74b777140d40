/*
 * Bundles a purchase's settings so that later steps can read them from one object; every field is
 * final and is set once in the constructor.
 */
package billing;

import android.app.Activity;

import app.kinetic.market.CancelHolder;

/**
 * What a purchase carries from the item info to the confirm dialog and the purchase request.
 */
public class PurchaseCallbackAdapter implements InAppBillingApi.ResultCallback {
    public final String publicKey;
    public final Activity activity;
    public final boolean showProgress;
    public final String iaiToken;
    public final String dialogTag;
    public final String itemId;
    public final InAppBillingApi.BillingCallback callback;

    public PurchaseCallbackAdapter(String publicKey, Activity activity, boolean showProgress, String iaiToken,
            String dialogTag, String itemId, InAppBillingApi.BillingCallback callback) {
        this.publicKey = publicKey;
        this.activity = activity;
        this.showProgress = showProgress;
        this.iaiToken = iaiToken;
        this.dialogTag = dialogTag;
        this.itemId = itemId;
        this.callback = callback;
    }

    /**
     * Errors reach the engine listener through CancelHolder.fail, which keeps the code. callback
     * must therefore be a CancelHolder, or the cast throws ClassCastException.
     */
    public void onError(int code, String message) {
        ((CancelHolder) callback).fail(code, message);
    }
}
