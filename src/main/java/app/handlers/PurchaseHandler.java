/*
 * Turns how a PurchaseManager purchase ended into the engine's purchase finish call.
 * PurchaseItemRequest registers the same handler both as the task's callback and as
 * PurchaseManager.purchaseCallback, so either route ends here.
 */
package app.handlers;

import app.billing.PurchaseManager;
import app.market.PurchaseItemRequest;

/** Ends a purchase: 1 bought, -2 cancelled, -1 and the message on error. */
public class PurchaseHandler implements PurchaseManager.PurchaseCallback {
    public final PurchaseItemRequest.Listener listener;

    public PurchaseHandler(PurchaseItemRequest.Listener listener) {
        this.listener = listener;
    }

    public void onSuccess() {
        listener.tell(engine -> engine.JniGooglePlayFuncOnFinishOnPurchaseItem(1, ""));
    }

    public void onCancel() {
        // -2 keeps a user cancel apart from an error, and it carries no message.
        listener.tell(engine -> engine.JniGooglePlayFuncOnFinishOnPurchaseItem(-2, ""));
    }

    public void onError(String message) {
        listener.tell(engine -> engine.JniGooglePlayFuncOnFinishOnPurchaseItem(-1, message));
    }
}
