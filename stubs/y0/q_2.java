/*
 * Stand-in for the Play Billing library: the connection to the store's billing service.
 * Connected, the client holds the store and the state listener gets the setup result;
 * JniActivity.onDestroy clears listener and sets disconnected under lock.
 */
package y0;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.PlayStoreService;

/**
 * Tracks the binding in the client's service and state fields.
 */
public class q_2 implements ServiceConnection {
    public final Object lock = new Object();
    public c_2 listener;
    public boolean disconnected;
    private final com.android.billingclient.api.b_2 client;

    public q_2(com.android.billingclient.api.b_2 client, c_2 listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        z0.a_2.a("BillingClient", "Billing service connected.");
        client.f = (PlayStoreService) service;
        client.a = client.f != null ? 2 : 0;
        synchronized (lock) {
            if (!disconnected && listener != null) {
                listener.a(client.e() ? r_2.k : r_2.l);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The Play Billing library also notifies the listener here, but this stub does not.
        z0.a_2.b("BillingClient", "Billing service disconnected.");
        client.f = null;
        client.a = 0;
    }
}
