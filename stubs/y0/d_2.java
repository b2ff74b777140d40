/*
 * Stand-in for the Play Billing library: the purchase flow parameters and their builder d_2.a_2.
 */
package y0;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public class d_2 {
    public ArrayList<SkuDetails> a;

    public static class a_2 {
        public ArrayList<SkuDetails> a;

        /**
         * Builds without checking the list, unlike the library's builder, which throws
         * IllegalArgumentException when no SKU details are given.
         */
        public d_2 a() {
            d_2 params = new d_2();
            params.a = a;
            return params;
        }
    }
}
