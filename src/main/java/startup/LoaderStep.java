/*
 * Finishes synchronously: load calls onFinished on the caller's thread before it returns.
 */
package startup;

import app.kinetic.market.LoaderCallback;

/**
 * The plainest loader step: it has no work and ends at once.
 */
public class LoaderStep implements StorageHandler {
    @Override
    public void load(LoaderCallback callback) {
        callback.onFinished();
    }
}
