/*
 * Stand-in for the Play Billing library's client (BillingClientImpl), written from its callers:
 * PurchaseManager.connect drives the connection through its fields, the tasks query, launch,
 * acknowledge and consume, and JniActivity.onDestroy ends it. It talks to the store's service
 * that the connection g binds (a PlayStoreService), on its executor r.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.PlayStoreService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import y0.e_2;
import y0.h_2;
import y0.q_2;
import y0.r_2;

public class b_2 extends a_2 {
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public int a;
    /** The library version told to the store. */
    public String b;
    public androidx.appcompat.widget.k_2 d;
    public Context e;
    public PlayStoreService f;
    public q_2 g;
    public ExecutorService r;

    public b_2(String version, Context context, h_2 listener) {
        b = version != null ? version : "stand-in";
        e = context.getApplicationContext();
        d = new androidx.appcompat.widget.k_2(e, listener);
    }

    /** isReady. */
    public boolean e() {
        return a == 2 && f != null && g != null;
    }

    /** The result for a call that could not start. */
    public e_2 g() {
        return a == 0 || a == 3 ? r_2.l : r_2.j;
    }

    /** Runs a call on the executor; onTimeout runs if it is not done in time. Null if it could not start. */
    public Future<?> i(Callable<?> call, long timeout, Runnable onTimeout) {
        if (r == null) {
            r = Executors.newCachedThreadPool();
        }
        try {
            Future<?> future = r.submit(call);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!future.isDone()) {
                    future.cancel(true);
                    onTimeout.run();
                }
            }, timeout);
            return future;
        } catch (Exception ex) {
            z0.a_2.b("BillingClient", "Async task throws exception " + ex);
            return null;
        }
    }

    @Override
    public void a(y0.a_2 params, y0.b_2 listener) {
        // No check for an empty purchase token, unlike the library's acknowledgePurchase, which
        // gives the listener a DEVELOPER_ERROR result for one.
        if (!e()) {
            listener.a(r_2.l);
        } else if (i(() -> {
            listener.a(new e_2(f.acknowledge(params.a)));
            return null;
        }, 30000L, () -> listener.a(r_2.m)) == null) {
            listener.a(g());
        }
    }

    @Override
    public e_2 b(Activity activity, y0.d_2 params) {
        if (!e()) {
            return r_2.l;
        }
        return new e_2(f.launchFlow(activity, params.a.get(0).a()));
    }

    @Override
    public Purchase.a_2 c(String type) {
        if (!e()) {
            return new Purchase.a_2(r_2.l, null);
        }
        // The type argument is ignored and every owned purchase comes back, unlike the library's
        // queryPurchases, which asks the store for that type only and gives DEVELOPER_ERROR for an
        // empty type.
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (String json : f.purchases()) {
                // The stand-in store does not sign its purchases.
                purchases.add(new Purchase(json, ""));
            }
        } catch (JSONException ex) {
            return new Purchase.a_2(r_2.j, null);
        }
        return new Purchase.a_2(r_2.k, purchases);
    }

    @Override
    public void d(y0.i_2 params, y0.j_2 listener) {
        // params.a, the type, is never read and the SKU list is not checked, unlike the library's
        // querySkuDetailsAsync, which gives DEVELOPER_ERROR and a null list for an empty type or a
        // null SKU list.
        if (!e()) {
            listener.a(r_2.l, null);
        } else if (i(() -> {
            List<SkuDetails> details = new ArrayList<>();
            for (String json : f.skuDetails(params.b)) {
                details.add(new SkuDetails(json));
            }
            listener.a(r_2.k, details);
            return null;
        }, 30000L, () -> listener.a(r_2.m, null)) == null) {
            listener.a(g(), null);
        }
    }
}
