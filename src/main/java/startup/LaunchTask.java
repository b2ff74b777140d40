/*
 * Packages a ResourceLoader and its callback as a Runnable, so a thread or handler can start the
 * launcher step; completion arrives only through the callback.
 */
package startup;

import app.kinetic.market.ResourceCallback;

/**
 * Runs the launcher step; the step ends through its callback.
 */
public class LaunchTask implements Runnable {
    public final ResourceLoader loader;
    public final ResourceCallback callback;

    public LaunchTask(ResourceLoader loader, ResourceCallback callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void run() {
        loader.load(callback);
    }
}
