/*
 * Stand-in for the Play Billing library: the purchases-updated listener.
 */
package y0;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface h_2 {
    void a(e_2 billingResult, List<Purchase> purchases);
}
