/*
 * Stand-in for the Play Billing library's abstract BillingClient, written from its callers in
 * app.billing: acknowledge, launch the purchase flow, query purchases and query SKU details.
 */
package com.android.billingclient.api;

public abstract class a_2 {
    /** Acknowledges a purchase; the listener gets the result. */
    public abstract void a(y0.a_2 params, y0.b_2 listener);

    /** Launches the purchase flow; the purchase's end comes through the purchases-updated receiver. */
    public abstract y0.e_2 b(android.app.Activity activity, y0.d_2 params);

    /** Queries the purchases owned for a type ("inapp"). */
    public abstract Purchase.a_2 c(String type);

    /** Queries the SKU details; the listener gets the result. */
    public abstract void d(y0.i_2 params, y0.j_2 listener);
}
