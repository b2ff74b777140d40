/*
 * Gives a DownloadTask the download service to report its outcome into, through the public service
 * field.
 */
package jp.co.talrovo.vaanigemalib.downloader;

/**
 * Where a DownloadTask leaves its end: the download service, whose state, errorMessage and task the
 * controller's poll reads.
 */
public class TaskCallback implements DownloadTask.DownloadCallback {
    public VAAnigemaLibDownloadService3 service;

    public TaskCallback(VAAnigemaLibDownloadService3 service) {
        this.service = service;
    }
}
