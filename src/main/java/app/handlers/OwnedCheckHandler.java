/*
 * Turns the result of a PurchaseManager owned check into the engine's finish call, sent through
 * the request's Listener under the engine lock.
 */
package app.handlers;

import app.billing.PurchaseManager;
import app.market.CheckItemInHandRequest;

/** Ends an owned check: 1 and the owned state, or -1 and the message on error. */
public class OwnedCheckHandler implements PurchaseManager.OwnedCheckCallback {
    public final CheckItemInHandRequest.Listener listener;

    public OwnedCheckHandler(CheckItemInHandRequest.Listener listener) {
        this.listener = listener;
    }

    public void onResult(int owned) {
        // owned is passed through exactly as the task gives it.
        listener.tell(engine -> engine.JniGooglePlayFuncOnFinishOnCheckItemInHand(1, owned, ""));
    }

    public void onError(String message) {
        // On error the owned state is sent as 0, the same value as not owned.
        listener.tell(engine -> engine.JniGooglePlayFuncOnFinishOnCheckItemInHand(-1, 0, message));
    }
}
