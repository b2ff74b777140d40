/*
 * Always logs the message under the KineticEngine tag, then shows an alert whose single OK button
 * only dismisses it.
 */
package app.kinetic.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

/**
 * Shows an error from the engine to the user, on the UI thread.
 */
public class ReportErrorTask implements Runnable {
    public final KineticEngineHost host;
    public final String message;

    public ReportErrorTask(KineticEngineHost host, String message) {
        this.host = host;
        this.message = message;
    }

    @Override
    public void run() {
        Log.e("KineticEngine", message);
        Activity activity = host.activity;
        // No dialog is shown without an activity or while it is finishing, since the dialog would
        // need that activity's window; in that case the log is the only record.
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle("エラー")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
}
