/*
 * Stand-in for the Play Billing library: the billing results the client answers with.
 */
package y0;

/**
 * Shared constant results, each an e_2 holding a store response code.
 */
public class r_2 {
    /** BILLING_UNAVAILABLE: no store service on the device. */
    public static final e_2 c = new e_2(3);
    /** DEVELOPER_ERROR: the client is already connecting. */
    public static final e_2 d = new e_2(5);
    /** ERROR. */
    public static final e_2 j = new e_2(6);
    /** OK. */
    public static final e_2 k = new e_2(0);
    /** SERVICE_DISCONNECTED. */
    public static final e_2 l = new e_2(-1);
    /** SERVICE_TIMEOUT. */
    public static final e_2 m = new e_2(-3);
}
