/*
 * Packages a StorageHandler and its callback as a Runnable, so a thread or handler can start the
 * loader step; completion arrives only through the callback.
 */
package startup;

import app.kinetic.market.LoaderCallback;

/**
 * Runs the loader step; the step ends through its callback.
 */
public class LoadTask implements Runnable {
    public final StorageHandler handler;
    public final LoaderCallback callback;

    public LoadTask(StorageHandler handler, LoaderCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        handler.load(callback);
    }
}
