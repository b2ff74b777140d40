/*
 * Holds the controller; onFinished moves it forward one state through advance, and subclasses such
 * as LoaderCallback inherit that unchanged.
 */
package app.kinetic.market;

/**
 * The end of a startup step: the controller moves on to the next state.
 */
public class ResourceCallback {
    public final ActivityController controller;

    public ResourceCallback(ActivityController controller) {
        this.controller = controller;
    }

    public void onFinished() {
        controller.advance();
    }
}
