/*
 * Builds an OwnedCheckTask from the host's context and the product id, with an OwnedCheckHandler
 * that passes the task's owned state, or its error, to the engine.
 */
package app.market;

import app.billing.PurchaseManager;
import app.handlers.OwnedCheckHandler;
import app.kinetic.market.KineticEngineHost;

/** The engine's owned check: 0 not owned, 1 owned not acknowledged, 2 owned and acknowledged. */
public class CheckItemInHandRequest extends MarketRequest {
    public final String productId;

    public CheckItemInHandRequest(KineticEngineHost plugin, String productId) {
        super(plugin);
        this.productId = productId;
    }

    @Override
    public void run() {
        PurchaseManager.OwnedCheckTask task = new PurchaseManager.OwnedCheckTask();
        // Unlike the acknowledge request, this task is given the host's context.
        task.context = plugin.context;
        task.productId = productId;
        task.callback = new OwnedCheckHandler(new Listener());
        task.execute();
    }
}
