/*
 * Stand-in for the Play Billing library: the SKU details query parameters (a the type, b the SKUs).
 */
package y0;

import java.util.List;

public class i_2 {
    public String a;
    public List<String> b;
}
