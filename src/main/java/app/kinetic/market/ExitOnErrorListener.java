/*
 * Finishes the controller's activity whichever button is pressed, since onClick ignores which; it
 * is meant for errors after which the app cannot continue.
 */
package app.kinetic.market;

import android.content.DialogInterface;

/**
 * The error dialog's button: the app cannot go on, so the activity finishes.
 */
public class ExitOnErrorListener implements DialogInterface.OnClickListener {
    public final ActivityController controller;

    public ExitOnErrorListener(ActivityController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        controller.activity.finish();
    }
}
