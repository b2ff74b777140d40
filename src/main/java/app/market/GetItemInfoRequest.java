/*
 * Hands the SKU array to a new ItemInfoTask. Only failures come back through ItemInfoHandler,
 * because success is told to the engine by ItemInfoListener.
 */
package app.market;

import app.billing.PurchaseManager;
import app.handlers.ItemInfoHandler;
import app.kinetic.market.KineticEngineHost;

/** The engine's item info call: reads the SKUs' details into PurchaseManager.items. */
public class GetItemInfoRequest extends MarketRequest {
    public final String[] skus;

    public GetItemInfoRequest(KineticEngineHost plugin, String[] skus) {
        super(plugin);
        this.skus = skus;
    }

    @Override
    public void run() {
        PurchaseManager.ItemInfoTask task = new PurchaseManager.ItemInfoTask();
        // The caller's array itself is passed on, not a copy.
        task.skus = skus;
        task.callback = new ItemInfoHandler(new Listener());
        task.execute();
    }
}
