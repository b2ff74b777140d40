/*
 * Finishes synchronously: load calls onFinished on the caller's thread before it returns.
 */
package startup;

import app.kinetic.market.ResourceCallback;

/**
 * The plainest launcher step: it has no work and ends at once.
 */
public class LauncherStep implements ResourceLoader {
    @Override
    public void load(ResourceCallback callback) {
        callback.onFinished();
    }
}
