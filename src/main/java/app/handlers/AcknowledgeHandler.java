/*
 * Turns the end of a PurchaseManager acknowledge task into the engine's acknowledge finish call,
 * sent through the request's Listener so it runs under the engine lock.
 */
package app.handlers;

import app.billing.PurchaseManager;
import app.market.AcknowledgeItemRequest;

/** Ends an acknowledge: 1, or -1 and the message on error. */
public class AcknowledgeHandler implements PurchaseManager.AcknowledgeCallback {
    /**
     * The request's Listener, through whose tell every answer passes.
     */
    public final AcknowledgeItemRequest.Listener listener;

    public AcknowledgeHandler(AcknowledgeItemRequest.Listener listener) {
        this.listener = listener;
    }

    public void onSuccess() {
        listener.tell(engine -> engine.JniGooglePlayFuncOnFinishOnAcknowledgeItem(1, ""));
    }

    public void onError(String message) {
        listener.tell(engine -> engine.JniGooglePlayFuncOnFinishOnAcknowledgeItem(-1, message));
    }
}
