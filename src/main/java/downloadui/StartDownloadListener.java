/*
 * Clears the controller's cancelled flag and calls confirm() on the bound service's task, which
 * wakes DataDownloadTask's wait. With no service or no task, only the flag changes.
 */
package downloadui;

import android.content.DialogInterface;

import jp.co.talrovo.vaanigemalib.downloader.DownloadController;

/**
 * "ダウンロード開始" on the confirmation dialog: the waiting task downloads and the poll shows it again.
 */
public class StartDownloadListener implements DialogInterface.OnClickListener {
    public DownloadController task;

    public StartDownloadListener(DownloadController task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.cancelled = false;
        if (task.service != null && task.service.task != null)
            task.service.task.confirm();
    }
}
