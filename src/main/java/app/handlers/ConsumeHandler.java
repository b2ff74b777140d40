/*
 * Turns the end of a consume, reported by ConsumeResponseListener, into the engine's use-item
 * finish call, made through the request's Listener under the engine lock.
 */
package app.handlers;

import app.billing.PurchaseManager;
import app.market.UseItemRequest;

/** Ends a use (consume): 1, or -1 and the message on error. */
public class ConsumeHandler implements PurchaseManager.ConsumeCallback {
    /**
     * Every answer passes through this Listener's tell.
     */
    public final UseItemRequest.Listener listener;

    public ConsumeHandler(UseItemRequest.Listener listener) {
        this.listener = listener;
    }

    public void onSuccess() {
        listener.tell(engine -> engine.JniGooglePlayFuncOnFinishOnUseItem(1, ""));
    }

    public void onError(String message) {
        listener.tell(engine -> engine.JniGooglePlayFuncOnFinishOnUseItem(-1, message));
    }
}
