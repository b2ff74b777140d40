/*
 * Binds a download service, configures and starts its download task, then polls the service from a
 * Handler to show its progress on screen. serviceConnection copies the constructor's parameters
 * into the service once it connects and launches the task. ProgressHandler then ticks every 16 ms,
 * maps the task stage or service state to a display state, and builds a new dialog only when that
 * display state changes. Terminal states unbind and stop the service and pass a message to
 * CryptoUtil.showDialog under dialogBaseId plus an offset from 20 to 24. The fields service,
 * progressDialog, shownState and cancelled are shared by the connection callback, the handler and
 * the cancel button.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.widget.Toast;

import java.util.Map;

import common.BaseServiceHelper;
import common.CryptoUtil;
import app.kinetic.market.DownloadCallback;

public class DownloadController extends BaseServiceHelper {
    public Activity activity = null;
    public String url = null;
    public String title = null;
    public String baseUrl = null;
    public String fileListPath = null;
    public int mode = 0;
    public String storagePath = null;
    public int serviceFlags = 0;
    public boolean force = false;

    /**
     * Must hold a DownloadCallback before the "no files" state is reached, because that branch
     * casts and dereferences it.
     */
    public BaseServiceHelper.ActionCallback callback = null;

    public String errorMessage = null;
    /**
     * Once set, handleMessage skips all state handling but keeps rescheduling. It is set when the
     * download confirmation is shown, so ticks do nothing until something resets it.
     */
    public boolean cancelled = false;

    /**
     * The tick loop keeps going only while this field is non-null; clearing it stops rescheduling
     * after the current tick.
     */
    public ProgressHandler handler = null;
    public ProgressDialog progressDialog = null;

    /**
     * Last display state a dialog was built for, with 0 meaning none. Comparing against it keeps
     * the dialog from being rebuilt on every 16 ms tick.
     */
    public int shownState = 0;

    public VAAnigemaLibDownloadService3 service = null;

    public DownloadController(
            Activity act,
            String url,
            String title,
            String baseUrl,
            String fileListPath,
            int mode,
            String storagePath,
            boolean force,
            int serviceFlags) {
        this.activity = act;
        this.url = url;
        this.title = title;
        this.baseUrl = baseUrl;
        this.fileListPath = fileListPath;
        this.mode = mode;
        this.storagePath = storagePath;
        this.force = force;
        this.serviceFlags = serviceFlags;
    }

    /**
     * Resetting shownState to 0 along with the dialog means the next tick rebuilds whichever
     * dialog the current state needs.
     */
    public final void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        shownState = 0;
    }

    // サイズを表す文字列を算出して返す
    public final String formatSize(long size) {
        // Fractions are truncated to two digits, not rounded: 1536 gives 1 and 1536*100/1024 % 100
        // = 50, so "1.50KB", while 2047 gives 199 % 100 = 99, so "1.99KB". Higher tiers divide by
        // 1024 first: 1572864 bytes gives 1536*100/1024 % 100 = 50, so "1.50MB".
        if (size < 1024) {
            return String.valueOf(size) + " byte";
        } else if (size < 1024 * 1024) {
            return String.format("%d.%02dKB", size / 1024, size * 100 / 1024 % 100);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%d.%02dMB", size / 1024 / 1024, size / 1024 * 100 / 1024 % 100);
        } else {
            return String.format("%d.%02dGB", size / 1024 / 1024 / 1024, size / 1024 / 1024 * 100 / 1024 % 100);
        }
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Before the task starts, the service gets the controller's URL, title and flags and
            // is reset to state 0, so the handler does not see an earlier run's terminal state.
            service = ((VAAnigemaLibDownloadService3.LocalBinder)binder).getService();
            service.url = url;
            service.title = title;
            service.serviceMode = CryptoUtil.serviceMode;
            service.serviceFlags = serviceFlags;
            service.state = 0;
            try {
                service.prepare();
            } catch (ClassNotFoundException e) {
                Toast.makeText(service, e.toString(), Toast.LENGTH_LONG).show();
            }
            // TaskCallback wraps the service so the task's completion handlers can write state and
            // errorMessage back onto it, and those are what the handler polls.
            service.task = new DataDownloadTask(service, mode, baseUrl, fileListPath, null, storagePath, null, force,
                    new TaskCallback(service));
            service.task.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancels with interruption. The task then reports through its cancellation path
            // instead of completion, which moves the service to state 6 for the handler to pick
            // up.
            if (service != null && service.task != null)
                service.task.cancel(true);
        }
    };

    /**
     * Unbinding alone would leave a started service running, so it is also stopped. Clearing
     * service makes later ticks skip all state handling.
     */
    public void unbindAndStop(Context context) {
        context.unbindService(serviceConnection);
        context.stopService(
                new Intent(context, VAAnigemaLibDownloadService3.class));
        service = null;
    }

    public final void showProgressDialog(Context context, String message) {
        // dismissDialog always nulls progressDialog, so the null check below passes and a fresh
        // spinner replaces any earlier dialog.
        dismissDialog();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    public class ProgressHandler extends Handler {
        /**
         * Removing pending what-0 messages first keeps at most one tick queued, so repeated calls
         * don't multiply the polling rate.
         */
        public void scheduleNext(long dur) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), dur);
        }
        @Override
        public void handleMessage(Message msg) {
            if (!cancelled) {
                Context appCont = activity.getApplicationContext();
                if (service != null) {
                    DataDownloadTask task = service.task;
                    // タスクの状態を表示用の状態に変換する（タスクがなければサービスの状態を使う）
                    int s;
                    // Once the task has finished and cleared itself from the service, the
                    // service's own state carries the terminal result (4 to 7). Task stage 4 maps
                    // to 8, the confirmation state, and any unknown stage falls back to the
                    // service state.
                    if (task == null) {
                        s = service.state;
                    } else if (task.stage == 0) {
                        s = 0;
                    } else if (task.stage == 1) {
                        s = 1;
                    } else if (task.stage == 2) {
                        s = 2;
                    } else if (task.stage == 3) {
                        s = 3;
                    } else if (task.stage == 4) {
                        s = 8;
                    } else {
                        s = service.state;
                    }

                    if (s == 1) {    // 最新データのチェック
                        if (shownState != 1) {
                            showProgressDialog(activity, "最新データをチェック中…");
                            shownState = 1;
                        }

                    } else if (s == 2) {    // ダウンロード中
                        if (shownState != 2) {
                            dismissDialog();
                            // Always true after dismissDialog. The horizontal dialog is built once
                            // each time this state is entered and has a cancel button wired to
                            // cancelListener.
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(activity);
                                progressDialog.setCancelable(false);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setTitle(title);
                                progressDialog.setMessage("必要なデータをダウンロードしています…。");
                                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", cancelListener);
                                progressDialog.setMax(100);
                                progressDialog.show();
                            }
                            shownState = 2;
                        }
                        // Max and progress are refreshed on every tick from the task's counters,
                        // replacing the initial max of 100. With no task, both drop to 0.
                        progressDialog.setMax(service.task != null ? service.task.totalSize : 0);
                        progressDialog.setProgress(service.task != null ? service.task.progress : 0);

                    } else if (s == 3) {    // ダウンロードしたファイルのチェック
                        if (shownState != 3) {
                            showProgressDialog(activity, "ダウンロードしたファイルをチェック中…");
                            shownState = 3;
                        }

                    } else if (s == 8) {    // ダウンロードの確認待ち
                        // confirmPending is cleared at once so the confirmation is raised only
                        // once per request. Setting cancelled keeps later ticks from acting while
                        // the user answers.
                        if (service.task != null && service.task.confirmPending) {
                            if (service.task != null)
                                service.task.confirmPending = false;

                            cancelled = true;
                            dismissDialog();

                            // ダウンロードが必要となるファイルの容量を計算する
                            long total = 0;
                            // total is the full size of every pending file, and rest is what
                            // remains after partial downloads. For example, a 10 MB file with 4 MB
                            // already saved adds 10 MB to total and 6 MB to rest.
                            long rest = 0;
                            if (service.task != null && service.task.filesToDownload != null) {
                                for (Map.Entry<String, ManifestParser.PendingFile> entry : service.task.filesToDownload.entrySet())
                                    total += entry.getValue().size;
                            }
                            if (service.task != null) {
                                if (service.task.filesToDownload != null)
                                    for (Map.Entry<String, ManifestParser.PendingFile> entry : service.task.filesToDownload.entrySet()) {
                                        ManifestParser.PendingFile fp = entry.getValue();
                                        rest += (fp.size - fp.downloadedSize);
                                    }
                            }

                            // 空き容量を確認する。
                            StatFs fs = new StatFs(storagePath);
                            // The block count is cast to long before multiplying so that large
                            // volumes don't overflow int arithmetic. Only the remaining bytes, not
                            // the total, have to fit.
                            long freeSpace = (long) fs.getAvailableBlocks() * fs.getBlockSize();

                            if (freeSpace < rest) {
                                // NG!
                                unbindAndStop(appCont);
                                Bundle bundle = new Bundle();
                                bundle.putString(
                                        "message",
                                        "空き容量が足りません！\n\nアプリケーションに必要なデータがダウンロード出来ませんでした。必要のないデータを削除してから再度お試し下さい。");
                                CryptoUtil.showDialog(
                                        activity,
                                        CryptoUtil.dialogBaseId + 24,
                                        bundle);

                            } else {
                                String text;
                                // rest equals total only when nothing was partially downloaded, so
                                // the message shows the full size; otherwise it shows the
                                // remaining amount.
                                if (rest == total) {
                                    text = "アプリケーションに必要なデータをダウンロードします。よろしいですか？\n\nダウンロード：" +formatSize(total) + "\n空き容量:" + formatSize(freeSpace)
                                            + "\n\nダウンロードには時間がかかることがあります。Wi-Fi 回線でのダウンロードを推奨します。";
                                } else {
                                    text = "アプリケーションに必要なデータをダウンロードします。よろしいですか？\n\nダウンロード： 残り "
                                            + formatSize(rest) +  "\n空き容量:" + formatSize(freeSpace) + "\n\nダウンロードには時間がかかることがあります。Wi-Fi 回線でのダウンロードを推奨します。";
                                }

                                Bundle bundle = new Bundle();
                                bundle.putString("message", text);
                                CryptoUtil.showDialog(
                                        activity,
                                        CryptoUtil.dialogBaseId + 23,
                                        bundle);
                            }
                        }

                    } else if (s == 4) {    // 完了
                        // On completion the service is stopped before the result dialog (offset
                        // 20) is shown, so later ticks no longer react to it.
                        dismissDialog();
                        unbindAndStop(appCont);
                        Bundle bundle = new Bundle();
                        bundle.putString("message", "ダウンロードが完了しました！");
                        CryptoUtil.showDialog(
                                activity,
                                CryptoUtil.dialogBaseId + 20,
                                bundle);

                    } else if (s == 5) {    // エラー
                        dismissDialog();
                        // The error text is copied from the service before unbindAndStop clears
                        // the reference.
                        errorMessage = service.errorMessage;
                        unbindAndStop(appCont);
                        Bundle bundle = new Bundle();
                        bundle.putString("message", errorMessage);
                        CryptoUtil.showDialog(
                                activity,
                                CryptoUtil.dialogBaseId + 21,
                                bundle);

                    } else if (s == 6) {    // キャンセル
                        dismissDialog();
                        unbindAndStop(appCont);
                        Bundle bundle = new Bundle();
                        bundle.putString("message", "ダウンロードをキャンセルしました。");
                        CryptoUtil.showDialog(
                                activity,
                                CryptoUtil.dialogBaseId + 22,
                                bundle);

                    } else if (s == 7) {    // ダウンロード対象ファイルなし
                        // Nothing needed downloading, so no dialog is shown and the callback's
                        // owner goes straight to startEngine.
                        dismissDialog();
                        unbindAndStop(appCont);
                        ((DownloadCallback) callback).owner.startEngine();
                    }
                }
            }
            // Rescheduling happens even when cancelled or with no service, so ticks continue until
            // handler is cleared.
            if (handler != null)
                scheduleNext(16);
        }
    }
}
