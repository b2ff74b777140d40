/*
 * Starts a background manifest download when the download service binds. onServiceConnected copies
 * the startup values into the service and resets its state. It ends early with state 5 when Wi-Fi
 * is required and absent; otherwise it builds a forced DataDownloadTask, applies the transfer
 * settings to its downloader and runs it. Downloader.stop and ServiceHandler read the bound
 * service, and onServiceDisconnected clears it.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import common.CryptoUtil;

/**
 * The engine's background download: once the download service is bound, runs there the same
 * manifest download as the startup one, without the confirmation, into the category's sub-folder of
 * Downloader.storagePath, with the cookie, retry count, chunk size and connection count given.
 */
public class DownloadConnection implements ServiceConnection {
    public String referer;
    public String category;
    public int retryCount;
    public String path;
    public ArrayList<String> urls;
    public String cookie;
    public int chunkSize;
    public int threadCount;

    /**
     * Null until the bind completes and again after a disconnect or Downloader.stop();
     * ServiceHandler treats null as not ready yet.
     */
    public VAAnigemaLibDownloadService3 service = null;

    /**
     * referer names the activity class the notification reopens; path is the manifest's name under
     * the first of urls.
     */
    public DownloadConnection(String referer, String category, int retryCount, String path,
            ArrayList<String> urls, String cookie, int chunkSize, int threadCount) {
        this.referer = referer;
        this.category = category;
        this.retryCount = retryCount;
        this.path = path;
        this.urls = urls;
        this.cookie = cookie;
        this.chunkSize = chunkSize;
        this.threadCount = threadCount;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((VAAnigemaLibDownloadService3.LocalBinder) binder).getService();
        service.url = referer;
        service.title = service.getApplicationInfo().loadLabel(service.getPackageManager()).toString();
        service.serviceMode = CryptoUtil.serviceMode;
        // State 0 and no message clear what an earlier run left, so the poll does not report an
        // old end.
        service.state = 0;
        service.errorMessage = null;
        if (Downloader.useWifiOnly && !onWifi(service)) {
            // State 5 is the error end that ServiceHandler reports through onError with this
            // message. No task is started.
            service.state = 5;
            service.errorMessage = "Wi-Fi に接続していないため、ダウンロードしませんでした。";
            return;
        }
        try {
            service.prepare();
        } catch (ClassNotFoundException e) {
            Log.w("DownloadConnection", e.toString());
        }
        // Because force is true, DataDownloadTask.shouldStop never waits for a confirmation here.
        // urls must hold at least one entry.
        DataDownloadTask task = new DataDownloadTask(service, 0, urls.get(0), path, null, Downloader.storagePath,
                category, true, new TaskCallback(service));
        // These are set before execute(), so the run uses them.
        task.downloader.cookie = cookie;
        task.downloader.retryCount = retryCount;
        task.downloader.chunkSize = chunkSize;
        task.downloader.threadCount = threadCount;
        // ServiceHandler keeps polling while service.task is non-null.
        service.task = task;
        task.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /**
     * True only for a connected active network of Wi-Fi type; no active network gives false.
     */
    private static boolean onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
