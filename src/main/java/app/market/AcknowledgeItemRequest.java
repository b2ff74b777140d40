/*
 * Fills a new AcknowledgeTask with the product id and an AcknowledgeHandler around a fresh
 * Listener, then executes it; the handler answers the engine when the task ends.
 */
package app.market;

import app.billing.PurchaseManager;
import app.handlers.AcknowledgeHandler;
import app.kinetic.market.KineticEngineHost;

/** The engine's acknowledge call for an owned product. */
public class AcknowledgeItemRequest extends MarketRequest {
    public final String productId;

    public AcknowledgeItemRequest(KineticEngineHost plugin, String productId) {
        super(plugin);
        this.productId = productId;
    }

    @Override
    public void run() {
        PurchaseManager.AcknowledgeTask task = new PurchaseManager.AcknowledgeTask();
        task.productId = productId;
        task.callback = new AcknowledgeHandler(new Listener());
        task.execute();
    }
}
