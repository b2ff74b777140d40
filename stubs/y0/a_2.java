/*
 * Stand-in for the Play Billing library: the acknowledge parameters (the purchase token).
 */
package y0;

public class a_2 {
    public String a;
}
