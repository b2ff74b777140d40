/*
 * Stand-in for the Play Billing library's broadcast manager: the context (a) and the
 * purchases-updated receiver (b) that PurchaseManager.connect registers; f() unregisters it.
 */
package androidx.appcompat.widget;

import android.content.Context;

import y0.h_2;
import y0.u_2;

public class k_2 {
    public final Context a;
    public final u_2 b;

    public k_2(Context a, h_2 listener) {
        this.a = a;
        this.b = new u_2(this, listener);
    }

    public void f() {
        if (b.b) {
            a.unregisterReceiver(b);
            b.b = false;
        }
    }
}
