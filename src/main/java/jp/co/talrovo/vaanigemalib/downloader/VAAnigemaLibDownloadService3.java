/*
 * Hosts a download in an Android service that clients reach through the local binder. A bound
 * client fills url, title and the mode fields, then calls prepare to post the notification and
 * starts the task. The task leaves its outcome in state, errorMessage and task. onStartCommand
 * returns START_NOT_STICKY, so the system does not recreate the service after killing it.
 * Destroying the service cancels a running task and removes the notification posted under
 * NOTIFICATION_ID.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.kinetic.market.AppConfig;

/**
 * The service the downloads run in. Whoever binds it sets its fields and starts the task; the task
 * leaves its end in state (4 done, 5 error with errorMessage, 6 cancelled, 7 nothing to download)
 * and clears task.
 */
public class VAAnigemaLibDownloadService3 extends Service {
    public static final int NOTIFICATION_ID = 1;

    public String url = null;
    public String title = null;
    public int serviceMode = 0;
    public int serviceFlags = 0;
    public int state = 0;
    public String errorMessage = null;
    /**
     * Non-null while a download runs; onDestroy cancels whatever task is still held here.
     */
    public DataDownloadTask task = null;

    public class LocalBinder extends Binder {
        /**
         * Returns this very instance, so a client in the same process works on the service's own
         * fields.
         */
        public VAAnigemaLibDownloadService3 getService() {
            return VAAnigemaLibDownloadService3.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Shows the notification titled title that reopens the activity class named by url.
     */
    public void prepare() throws ClassNotFoundException {
        // url must name an activity class here, not a web address; Class.forName throws before any
        // notification is posted.
        Intent intent = new Intent(this, Class.forName(url));
        // The mutability flag must be given from Android 12 on; with request code 0, repeat calls
        // update the same PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist only from Android 8.0. Creating an existing channel again leaves it in
        // place, so repeat calls add no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(AppConfig.notificationChannelId,
                    AppConfig.notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, AppConfig.notificationChannelId);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText("データをダウンロードしています…。")
                .setContentIntent(pending);
        // The fixed id makes a later prepare replace this notification instead of adding another.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** A stopped service ends its download and its notification. */
    @Override
    public void onDestroy() {
        if (task != null)
            task.cancel(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }
}
