/*
 * Forwards a click, with its dialog and button, to the task's own cancelListener, so the
 * DownloadController's handler does the cancelling.
 */
package downloadui;

import android.content.DialogInterface;

import jp.co.talrovo.vaanigemalib.downloader.DownloadController;

/**
 * "キャンセル" on the confirmation dialog: cancels the waiting task; the poll then shows "cancelled".
 */
public class CancelDownloadListener implements DialogInterface.OnClickListener {
    public DownloadController task;

    public CancelDownloadListener(DownloadController task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.cancelled = false;
        task.cancelListener.onClick(dialog, which);
    }
}
