/*
 * Inherits everything from ExitAppListener, so a click finishes the controller's activity.
 */
package downloadui;

import jp.co.talrovo.vaanigemalib.downloader.DownloadController;

/**
 * "アプリを終了する" on the download-cancelled dialog: finishes the activity.
 */
public class ExitAppOnClickListener extends ExitAppListener {
    public ExitAppOnClickListener(DownloadController task) {
        super(task);
    }
}
