/*
 * A loader step's single entry point; it reports its end through the given callback.
 */
package startup;

import app.kinetic.market.LoaderCallback;

/**
 * The loader step's work: it ends through its callback.
 */
public interface StorageHandler {
    void load(LoaderCallback callback);
}
