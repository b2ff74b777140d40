/*
 * Stand-in for the Play Billing library: a billing result (its response code a: 0 OK, 1 user canceled, -1 service disconnected, ...).
 */
package y0;

public class e_2 {
    public final int a;

    public e_2(int a) {
        this.a = a;
    }
}
