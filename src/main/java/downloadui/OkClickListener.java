/*
 * Casts the controller's callback to DownloadCallback and calls startEngine on its owner. A
 * callback of any other type throws ClassCastException on the click.
 */
package downloadui;

import android.content.DialogInterface;

import app.kinetic.market.DownloadCallback;
import jp.co.talrovo.vaanigemalib.downloader.DownloadController;

/**
 * The download-done dialog's OK: the startup goes on to the engine.
 */
public class OkClickListener implements DialogInterface.OnClickListener {
    public DownloadController task;

    public OkClickListener(DownloadController task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((DownloadCallback) task.callback).owner.startEngine();
    }
}
