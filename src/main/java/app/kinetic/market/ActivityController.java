/*
 * Drives the app's startup as a state machine and then brings up the native engine. The state
 * field moves from 0 to 4 through advance(). Each step posts or starts its work and hands it a
 * callback that holds this controller. The order is an optional launcher step, a required loader
 * step, and then either a download run by DownloadController or a direct call to startEngine.
 * startEngine builds the KineticEngineHost's shared state (lock, id pool, task map, cookie-backed
 * HTTP context) before the native interface is created, initialised and told to create.
 * JniActivity reads state and these public fields to route every lifecycle callback.
 */
package app.kinetic.market;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import jp.co.talrovo.kineticlib.KineticNativeInterface;
import jp.co.talrovo.vaanigemalib.downloader.DownloadController;
import jp.co.talrovo.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;

import common.BaseServiceHelper;
import common.CryptoUtil;
import common.StorageException;
import startup.LaunchTask;
import startup.LauncherStep;
import startup.LoadTask;
import startup.LoaderStep;

public class ActivityController {
    /**
     * Startup step, which JniActivity switches on. 0 means not started. 1 means the launcher step
     * was reached. 2 means LoadTask was posted. 3 means the download step is running. 4 means the
     * engine is running.
     */
    public int state;

    public Activity activity;

    /**
     * Created in the constructor, but its lock, native interface and views exist only after
     * startEngine, so callers use it only in state 4.
     */
    public KineticEngineHost nativeBridge;

    /**
     * Set by onCreate. startEngine passes 1 to JniOnCreate when this is null and 0 when a saved
     * state exists.
     */
    public Bundle savedState;

    public RelativeLayout rootLayout;

    public LauncherStep launcher;

    public LoaderStep loader;

    public BaseServiceHelper downloader;

    public BillingSession billing;

    public ActivityController(Activity activity) {
        this.activity = activity;
        state = 0;
        savedState = null;
        rootLayout = null;
        launcher = null;
        loader = null;
        downloader = null;
        billing = null;
        nativeBridge = new KineticEngineHost(activity, activity);
    }

    /**
     * Each call sets state one step further and starts that step's work. Calling it in state 3 has
     * no effect.
     */
    public final void advance() {
        switch (state) {
            case 0:
                state = 1;
                if (launcher != null) {
                    ResourceCallback cb = new ResourceCallback(this);
                    // A Handler made here uses the current thread's looper, so LaunchTask runs on
                    // a later pass of that loop and not inside advance.
                    new Handler().post(new LaunchTask(launcher, cb));
                } else {
                    // If there's no launcher step, skip it.
                    advance();
                }
                break;
            case 1:
                state = 2;
                LoaderCallback cb = new LoaderCallback(this);
                // A loader must be assigned by now. Otherwise this throws NullPointerException
                // with state already set to 2.
                Objects.requireNonNull(loader);
                new Handler().post(new LoadTask(loader, cb));
                break;
            case 2:
                state = 3;
                if (downloader != null) {
                    DownloadCallback downloadCallback = new DownloadCallback(this);
                    // The download step only works with a DownloadController; another
                    // BaseServiceHelper type would fail this cast.
                    DownloadController task = (DownloadController) downloader;
                    task.callback = downloadCallback;
                    try {
                        Context applicationContext = task.activity.getApplicationContext();
                        // storagePath is filled from external storage only when unset. If storage
                        // is not mounted, the flow ends in the +21 dialog and state stays 3.
                        if (task.storagePath == null) {
                            File externalFilesDir = applicationContext.getExternalFilesDir(null);
                            if (externalFilesDir == null) {
                                throw new StorageException("SD カードがマウントされていません。");
                            }
                            task.storagePath = externalFilesDir.toString();
                        }
                        // The service is started before it is bound with flags 0 (no
                        // BIND_AUTO_CREATE), so the binding depends on the started service, which
                        // keeps running until stopService.
                        applicationContext.startService(new Intent(applicationContext, VAAnigemaLibDownloadService3.class));
                        applicationContext.bindService(new Intent(applicationContext, VAAnigemaLibDownloadService3.class),
                                task.serviceConnection, 0);
                        // Begins progress polling at once. onResume repeats these two lines after
                        // a pause.
                        task.handler = task.new ProgressHandler();
                        task.handler.scheduleNext(0L);
                    } catch (StorageException ex) {
                        Bundle bundle = new Bundle();
                        // The text is the fixed prefix followed by ex.reason, put in the bundle's
                        // "message" key that onPrepareDialog reads.
                        bundle.putString("message",
                                new StringBuilder("ダウンロードに失敗しました。")
                                .append(ex.reason).toString());
                        CryptoUtil.showDialog(task.activity, CryptoUtil.dialogBaseId + 21, bundle);
                    }
                } else {
                    // With no downloader, one call takes state from 2 through 3 to 4.
                    startEngine();
                }

                break;
            // Nothing moves state on from 3 here. In the code shown, startEngine is the only step
            // that takes state to 4.
            case 3:
                break;
        }
    }

    /**
     * Must run on the UI thread, because it sets the content view. The host's lock is created
     * before any native call that synchronizes on it.
     */
    public void startEngine() {
        // Dropping the downloader makes the earlier case-3 handlers in JniActivity unreachable,
        // since state becomes 4 right after.
        downloader = null;
        CryptoUtil.clearSession(activity);
        state = 4;
        KineticEngineHost host = nativeBridge;
        host.resumed = false;
        host.lock = new Object();
        host.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        host.freeIds = new ArrayList<>();
        // Worked example: freeIds ends up as [0] and idCounter is 1.
        for (int i = 0; i < 1; i++) {
            host.freeIds.add(i);
        }
        host.idCounter = 1;
        host.taskMap = new SparseArray<>();
        CookieSyncManager.createInstance(host.activity);
        CookieSyncManager.getInstance().startSync();
        host.httpContext = new BasicHttpContext();
        host.cookieStore = new BasicCookieStore();
        // Attaching the cookie store means requests made with httpContext share one set of
        // cookies.
        host.httpContext.setAttribute(HttpClientContext.COOKIE_STORE, host.cookieStore);
        host.pendingCallbacks = new HashMap<>();
        host.nativeInterface = new KineticNativeInterface(host);
        // JniOnInit runs before JniOnCreate, and both run before any view is attached.
        host.nativeInterface.JniOnInit(AppConfig.nativeInitArg);
        synchronized (host.lock) {
            if (savedState == null) {
                host.nativeInterface.JniOnCreate(1);
            } else {
                host.nativeInterface.JniOnCreate(0);
            }
        }
        // Replaces the white RelativeLayout that onCreate showed with a black FrameLayout for the
        // engine.
        host.rootLayout = new FrameLayout(host.activity);
        host.rootLayout.setBackgroundColor(Color.BLACK);
        host.activity.setContentView(host.rootLayout);
        host.overlayView = null;
        // NotificationChannel exists only on API 26 and later; older versions skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(AppConfig.notificationChannelId, AppConfig.notificationChannelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
        // The activity's own onStart and onResume ran while state was below 4, so their case-4
        // branches were skipped; the host gets both calls here instead.
        nativeBridge.onStart();
        nativeBridge.onResume();
    }
}
