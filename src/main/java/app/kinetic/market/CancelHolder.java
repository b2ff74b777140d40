/*
 * Wraps the engine's PurchaseListener, so that billing code holding only the empty BillingCallback
 * type can reach it by casting to CancelHolder, as ChargeDialogListener and
 * PurchaseCallbackAdapter do.
 */
package app.kinetic.market;

import billing.InAppBillingApi;

/**
 * A purchase's callback: the engine's listener, which every end of the flow reaches.
 */
public class CancelHolder implements InAppBillingApi.BillingCallback {
    public final PurchaseListener listener;

    public CancelHolder(PurchaseListener listener) {
        this.listener = listener;
    }

    public void fail(int code, String message) {
        listener.onError(code, message);
    }
}
