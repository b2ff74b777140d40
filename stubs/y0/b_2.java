/*
 * Stand-in for the Play Billing library: the acknowledge listener.
 */
package y0;

public interface b_2 {
    void a(e_2 billingResult);
}
