/*
 * Reports a failed item info task to the engine through the request's Listener, which makes the
 * finish call under the engine lock.
 */
package app.handlers;

import app.billing.PurchaseManager;
import app.market.GetItemInfoRequest;

/** Ends an item info request in its error; its success is told by ItemInfoListener. */
public class ItemInfoHandler implements PurchaseManager.ItemInfoCallback {
    public final GetItemInfoRequest.Listener listener;

    public ItemInfoHandler(GetItemInfoRequest.Listener listener) {
        this.listener = listener;
    }

    /**
     * This handler has only the failure path, and it always sends -1.
     */
    public void onError(String message) {
        listener.tell(engine -> engine.JniGooglePlayFuncOnFinishOnGetItemInfo(-1, message));
    }
}
