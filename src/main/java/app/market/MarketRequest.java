/*
 * Each request keeps its host and hands out Listener objects bound to that request, so a handler
 * can answer the engine without holding the host itself. Every answer is an EngineCall lambda that
 * tell runs under the host's lock.
 */
package app.market;

import app.kinetic.market.KineticEngineHost;
import jp.co.talrovo.kineticlib.KineticNativeInterface;

/**
 * A Google Play call of the engine: run on the UI thread, it starts its PurchaseManager task, whose
 * handler answers the engine through the request's Listener.
 */
public abstract class MarketRequest implements Runnable {
    public final KineticEngineHost plugin;

    protected MarketRequest(KineticEngineHost plugin) {
        this.plugin = plugin;
    }

    /** One answer to the engine. */
    public interface EngineCall {
        void to(KineticNativeInterface engine);
    }

    public class Listener {
        public final MarketRequest outer = MarketRequest.this;

        /** Gives the engine its answer under the engine lock; a failure goes to reportError. */
        public void tell(EngineCall call) {
            synchronized (outer.plugin.lock) {
                try {
                    // A failing engine call becomes an error report, so the exception does not
                    // reach the billing-side handler that called tell.
                    call.to(outer.plugin.nativeInterface);
                } catch (Exception e) {
                    outer.plugin.reportError(e.toString());
                }
            }
        }
    }
}
