/*
 * Inherits everything from ExitAppListener, so a click finishes the controller's activity.
 */
package downloadui;

import jp.co.talrovo.vaanigemalib.downloader.DownloadController;

/**
 * "アプリを終了する" on the no-space dialog: finishes the activity.
 */
public class ExitAppOnRetryListener extends ExitAppListener {
    public ExitAppOnRetryListener(DownloadController task) {
        super(task);
    }
}
