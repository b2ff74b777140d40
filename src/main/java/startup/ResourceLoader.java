/*
 * A launcher step's single entry point; it reports its end through the given callback.
 */
package startup;

import app.kinetic.market.ResourceCallback;

/**
 * The launcher step's work: it ends through its callback.
 */
public interface ResourceLoader {
    void load(ResourceCallback callback);
}
