/*
 * Stand-in for the Play Billing library: the client state listener, told the setup result.
 */
package y0;

public interface c_2 {
    void a(e_2 billingResult);
}
