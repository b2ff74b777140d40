/*
 * Builds a ConsumeTask with the host's context, the product id and a ConsumeHandler;
 * ConsumeResponseListener ends it by removing the saved purchase and calling that handler.
 */
package app.market;

import app.billing.PurchaseManager;
import app.handlers.ConsumeHandler;
import app.kinetic.market.KineticEngineHost;

/** The engine's use call: consumes an owned product. */
public class UseItemRequest extends MarketRequest {
    public final String productId;

    public UseItemRequest(KineticEngineHost plugin, String productId) {
        super(plugin);
        this.productId = productId;
    }

    @Override
    public void run() {
        PurchaseManager.ConsumeTask task = new PurchaseManager.ConsumeTask();
        task.context = plugin.context;
        task.productId = productId;
        task.callback = new ConsumeHandler(new Listener());
        task.execute();
    }
}
