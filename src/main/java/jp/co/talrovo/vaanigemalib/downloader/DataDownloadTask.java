/*
 * Puts a user confirmation gate in front of the inherited download. shouldStop() blocks the
 * download thread on this object's monitor, and confirm() from another thread, or a cancel,
 * releases it. Anything watching stage sees 4 while the task waits.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A DownloadTask that, unless force is set, waits for the user before downloading: once the files
 * are checked and some are pending, it sits in stage 4 with confirmPending set until confirm() or
 * a cancel.
 */
public class DataDownloadTask extends DownloadTask {
    public boolean force;
    public boolean confirmPending = false;
    public boolean confirmed = false;

    /**
     * fileNames lists the manifests to run; when null, fileName is the only one.
     */
    public DataDownloadTask(Context context,
                            int mode,
                            String baseUrl,
                            String fileName,
                            ArrayList<String> fileNames,
                            String saveDirPath,
                            String subDir,
                            boolean force,
                            TaskCallback callback) {
        // A null list becomes a one-entry list of fileName, so "a.lst" gives ["a.lst"].
        super(context, mode, baseUrl, fileNames != null ? fileNames : new ArrayList<String>(Arrays.asList(fileName)),
                saveDirPath, subDir, callback);
        this.force = force;
    }

    /** The user chose to download: the waiting task goes on. */
    public synchronized void confirm() {
        confirmed = true;
        notifyAll();
    }

    /**
     * The downloader asks this before it starts, which is where the wait happens. A cancel
     * interrupts the wait.
     */
    @Override
    public boolean shouldStop() {
        if (!force && !confirmed && !filesToDownload.isEmpty()) {
            synchronized (this) {
                // The earlier stage is kept so the task returns to it once confirmed.
                int previous = stage;
                stage = 4;
                confirmPending = true;
                try {
                    // The loop guards against spurious wakeups. confirm() sets confirmed under the
                    // same lock before notifyAll, so the wake is not lost.
                    while (!confirmed && !isCancelled())
                        wait();
                } catch (InterruptedException e) {
                    // An interrupt returns true without restoring stage, so the download stops
                    // with stage still at 4.
                    return true;
                }
                stage = previous;
            }
        }
        return super.shouldStop();
    }
}
