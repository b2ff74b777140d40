/*
 * Stand-in for the Play Billing library: the purchases-updated receiver: hands the store's result and purchases to the listener.
 */
package y0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs the broadcast's purchase data and signature lists by index and passes them, with the
 * response code (6 when absent), to a.
 */
public class u_2 extends BroadcastReceiver {
    public final h_2 a;
    public boolean b;
    public final androidx.appcompat.widget.k_2 c;

    public u_2(androidx.appcompat.widget.k_2 c, h_2 a) {
        this.c = c;
        this.a = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<Purchase> purchases = new ArrayList<>();
        List<String> data = intent.getStringArrayListExtra("INAPP_PURCHASE_DATA_LIST");
        List<String> signatures = intent.getStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST");
        try {
            for (int i = 0; data != null && i < data.size(); i++) {
                purchases.add(new Purchase(data.get(i), signatures.get(i)));
            }
        } catch (JSONException e) {
            z0.a_2.b("BillingClient", "Got an exception trying to decode the purchase: " + e);
        }
        a.a(new e_2(intent.getIntExtra("RESPONSE_CODE", 6)), purchases);
    }
}
