/*
 * Stand-in for the Play Billing library: the consume timeout: the listener gets SERVICE_TIMEOUT.
 */
package y0;

import app.billing.ConsumeResponseListener;

public class n_2 implements Runnable {
    private final ConsumeResponseListener listener;
    private final f_2 params;

    public n_2(ConsumeResponseListener listener, f_2 params) {
        this.listener = listener;
        this.params = params;
    }

    @Override
    public void run() {
        listener.a(r_2.m, params.a);
    }
}
