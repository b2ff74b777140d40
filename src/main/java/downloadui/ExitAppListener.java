/*
 * Holds a DownloadController and finishes its activity on any button click. Both subclasses reuse
 * this unchanged.
 */
package downloadui;

import android.content.DialogInterface;

import jp.co.talrovo.vaanigemalib.downloader.DownloadController;

/**
 * "アプリを終了する" on the download error dialog: finishes the activity.
 */
public class ExitAppListener implements DialogInterface.OnClickListener {
    public DownloadController task;

    public ExitAppListener(DownloadController task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.activity.finish();
    }
}
