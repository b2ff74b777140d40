/*
 * Adds no behaviour of its own: onFinished is inherited from ResourceCallback, which calls the
 * controller's advance.
 */
package app.kinetic.market;

/**
 * The end of the loader step: the controller moves on to the download step.
 */
public class LoaderCallback extends ResourceCallback {
    public LoaderCallback(ActivityController controller) {
        super(controller);
    }
}
