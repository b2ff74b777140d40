/*
 * Runs when the alarm fires, with no activity attached. It rebuilds every static setting of
 * Downloader from the intent's extras and AppConfig, then starts and binds the download service
 * and posts the handler's first message. started is set last, after the rest is in place.
 */
package app.kinetic.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

import jp.co.talrovo.vaanigemalib.downloader.DownloadConnection;
import jp.co.talrovo.vaanigemalib.downloader.Downloader;
import jp.co.talrovo.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

/**
 * The alarm that scheduleAlarm sets: runs the background download of its extras (url, manifest
 * path, cookie) in the download service as startDownload does, with no activity to tell.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        // getExternalFilesDir returns null when shared storage is unavailable; there is then
        // nowhere to store files, so the alarm does nothing.
        File directory = appContext.getExternalFilesDir(null);
        if (directory == null)
            return;
        String path = intent.getStringExtra(AppConfig.EXTRA_PATH);
        // An alarm set without a path extra falls back to the startup manifest's name.
        if (path == null)
            path = AppConfig.DEFAULT_FILE_NAME;
        ArrayList<String> urls = new ArrayList<String>();
        // The download gets a single url, taken from the extras.
        urls.add(intent.getStringExtra(AppConfig.EXTRA_URL));
        // The notification reopens the app's launcher activity.
        String referer = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName())
                .getComponent().getClassName();
        // No activity is attached, because a receiver has none, and the anonymous listener
        // overrides nothing.
        Downloader.activity = null;
        Downloader.listener = new Downloader.DownloadListener() {
        };
        Downloader.appId = AppConfig.APP_ID;
        Downloader.storagePath = directory.toString();
        Downloader.closeAfterDownload = false;
        Downloader.useWifiOnly = false;
        // Besides the intent's url and cookie, the connection takes AppConfig's retry count of 3,
        // a chunk size of 64 * 1024 = 65536 and a limit of 2 connections. It also serves as the
        // ServiceConnection for bindService below.
        Downloader.connection = new DownloadConnection(referer, AppConfig.APP_ID, AppConfig.RETRY_COUNT, path, urls,
                intent.getStringExtra(AppConfig.EXTRA_TOKEN), AppConfig.CHUNK_SIZE, AppConfig.MAX_CONNECTIONS);
        Intent service = new Intent(appContext, VAAnigemaLibDownloadService3.class);
        appContext.startService(service);
        // bindService with flags 0 does not create the service, so the startService call must come
        // first; being started, the service also stays alive after onReceive returns.
        appContext.bindService(service, Downloader.connection, 0);
        Downloader.handler = new Downloader.ServiceHandler();
        // A zero delay queues message 0 on the handler rather than running it inline.
        Downloader.handler.sendMessageDelayed(Downloader.handler.obtainMessage(0), 0);
        Downloader.started = true;
    }
}
