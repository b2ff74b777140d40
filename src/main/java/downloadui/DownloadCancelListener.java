/*
 * Turns a dialog cancel event into a BUTTON_NEGATIVE click on a CancelDownloadListener made for
 * the same controller, so back and the cancel button take one path.
 */
package downloadui;

import android.content.DialogInterface;

import jp.co.talrovo.vaanigemalib.downloader.DownloadController;

/**
 * Back on the confirmation dialog: cancels the waiting task as its "キャンセル" does.
 */
public class DownloadCancelListener implements DialogInterface.OnCancelListener {
    public CancelDownloadListener cancel;

    public DownloadCancelListener(DownloadController task) {
        this.cancel = new CancelDownloadListener(task);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
