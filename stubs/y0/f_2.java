/*
 * Stand-in for the Play Billing library: the consume parameters (the purchase token).
 */
package y0;

public class f_2 {
    public String a;
}
