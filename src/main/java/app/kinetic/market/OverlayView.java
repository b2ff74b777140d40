/*
 * setWillNotDraw switches drawing off and on. On resume, invalidate is also called, so a frame is
 * drawn at once instead of waiting for the next change.
 */
package app.kinetic.market;

import android.view.View;

// The view the engine draws on; paused, it draws nothing until resumed.
public class OverlayView extends View {

    public OverlayView(KineticEngineHost host) {
        super(host.activity);
    }

    public void onPause() {
        setWillNotDraw(true);
    }

    public void onResume() {
        setWillNotDraw(false);
        invalidate();
    }
}
