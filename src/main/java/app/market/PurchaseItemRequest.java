/*
 * Sets the static purchasingSku and purchaseCallback first, then runs a PurchaseTask with the
 * host's activity and the same handler. Only one purchase is recorded at a time, since a later
 * request overwrites both statics.
 */
package app.market;

import app.billing.PurchaseManager;
import app.handlers.PurchaseHandler;
import app.kinetic.market.KineticEngineHost;

/** The engine's purchase call: records the product being bought and opens the store's flow. */
public class PurchaseItemRequest extends MarketRequest {
    public final String sku;

    public PurchaseItemRequest(KineticEngineHost plugin, String sku) {
        super(plugin);
        this.sku = sku;
    }

    @Override
    public void run() {
        PurchaseHandler handler = new PurchaseHandler(new Listener());
        PurchaseManager.purchasingSku = sku;
        PurchaseManager.purchaseCallback = handler;
        PurchaseManager.PurchaseTask task = new PurchaseManager.PurchaseTask();
        // The store's flow is opened over the host's activity.
        task.activity = plugin.activity;
        task.sku = sku;
        task.callback = handler;
        task.execute();
    }
}
