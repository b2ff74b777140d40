/*
 * Stand-in for the Play Billing library: the consume call, run on the client's executor: the store consumes the token.
 */
package y0;

import java.util.concurrent.Callable;

import app.billing.ConsumeResponseListener;

public class k_2 implements Callable<Void> {
    private final com.android.billingclient.api.b_2 client;
    private final f_2 params;
    private final ConsumeResponseListener listener;

    public k_2(com.android.billingclient.api.b_2 client, f_2 params, ConsumeResponseListener listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() {
        listener.a(new e_2(client.f.consume(params.a)), params.a);
        return null;
    }
}
