/*
 * Constructing it stores the application context, not the activity's, in PurchaseManager's static
 * field, and only then calls connect.
 */
package app.kinetic.market;

import android.content.Context;

import app.billing.PurchaseManager;

/**
 * Connects Play billing for the app: the client binds the store's billing service.
 */
public class BillingSession {
    public BillingSession(Context context) {
        PurchaseManager.appContext = context.getApplicationContext();
        PurchaseManager.connect();
    }
}
