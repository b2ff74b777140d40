/*
 * Stand-in for the Play Billing library: the SKU details listener.
 */
package y0;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface j_2 {
    void a(e_2 billingResult, List<SkuDetails> skuDetailsList);
}
