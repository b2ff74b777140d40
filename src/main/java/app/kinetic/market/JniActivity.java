/*
 * Forwards Android activity callbacks (lifecycle, dialogs, menu, permissions, new intents) to the
 * ActivityController, choosing behaviour by its state. Before state 4, most callbacks only check
 * that the current step's object exists. The download step (state 3) also handles progress
 * polling, its dialogs and its service. Once the engine runs (state 4), most events go to the
 * native interface while holding the host's lock, and exceptions go to reportError instead of
 * propagating. onResume at state 0 starts the startup chain, and onDestroy takes down the download
 * service, native engine and billing client before clearing the controller's references.
 */
package app.kinetic.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import app.billing.PurchaseManager;
import common.CryptoUtil;
import downloadui.CancelDownloadListener;
import downloadui.DownloadCancelListener;
import downloadui.ExitAppListener;
import downloadui.ExitAppOnClickListener;
import downloadui.ExitAppOnRetryListener;
import downloadui.OkClickListener;
import downloadui.StartDownloadListener;
import jp.co.talrovo.vaanigemalib.downloader.DownloadController;
import jp.co.talrovo.vaanigemalib.downloader.VAAnigemaLibDownloadService3;
import startup.LauncherStep;
import startup.LoaderStep;

/**
 * The controller is built in the constructor, so it exists for every callback, including onCreate.
 */
public abstract class JniActivity extends Activity {
    public ActivityController controller;

    public JniActivity() {
        super();
        controller = new ActivityController(this);
    }

    /**
     * Outside state 4 and state 1 this only passes the result on. The cases check that the step
     * object exists and forward nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityController acController = controller;
        switch (acController.state) {
            case 4: {
                KineticEngineHost lead = acController.nativeBridge;
                Objects.requireNonNull(lead);
                break;
            }
            case 1: {
                LauncherStep launcher = acController.launcher;
                Objects.requireNonNull(launcher);
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * super is never called, so the back key never takes the default path of finishing the
     * activity. Before state 4 it does nothing.
     */
    @Override
    public void onBackPressed() {
        ActivityController ctrl = controller;
        switch (ctrl.state) {
            case 4: {
                KineticEngineHost host = ctrl.nativeBridge;
                synchronized (host.lock) {
                    try {
                        host.nativeInterface.JniOnBackPressed();
                    } catch (Exception e) {
                        host.reportError(e.toString());
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keeps the saved bundle so startEngine can tell a fresh start from a recreation. Until the
     * engine replaces the content view, a plain white layout is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityController acController = controller;
        acController.savedState = savedInstanceState;
        acController.rootLayout = new RelativeLayout(acController.activity);
        acController.rootLayout.setBackgroundColor(Color.WHITE);
        acController.activity.setContentView(acController.rootLayout);
        // Setting state to 0 here means a recreated activity starts again from the launcher step
        // on its next onResume.
        acController.state = 0;
        LauncherStep launcher = acController.launcher;
        Objects.requireNonNull(launcher);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        ActivityController ctrl = controller;
        Dialog dlg = CryptoUtil.createDialog(ctrl.activity, id, args);
        if (dlg == null) {
            switch (ctrl.state) {
                case 1: {
                    LauncherStep launcher = ctrl.launcher;
                    Objects.requireNonNull(launcher);
                    break;
                }
                case 2: {
                    LoaderStep loader = ctrl.loader;
                    Objects.requireNonNull(loader);
                    break;
                }
                case 3: {
                    DownloadController task = (DownloadController) ctrl.downloader;
                    Objects.requireNonNull(task);
                    // The download dialogs use ids dialogBaseId+20 through +24. onPrepareDialog
                    // overwrites the message text set here with the "message" argument when one is
                    // given.
                    if (id == CryptoUtil.dialogBaseId + 20) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
                        // Not cancelable, so the back key cannot dismiss it; only the button
                        // closes it.
                        builder.setCancelable(false);
                        builder.setTitle(task.title);
                        builder.setMessage("dummy");
                        builder.setPositiveButton("OK", new OkClickListener(task));
                        dlg = builder.create();
                    } else if (id == CryptoUtil.dialogBaseId + 21) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
                        builder.setCancelable(false);
                        builder.setTitle(task.title);
                        builder.setMessage("dummy");
                        builder.setPositiveButton("アプリを終了する", new ExitAppListener(task));
                        dlg = builder.create();
                    } else if (id == CryptoUtil.dialogBaseId + 22) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
                        builder.setCancelable(false);
                        builder.setTitle(task.title);
                        builder.setMessage("dummy");
                        builder.setPositiveButton("アプリを終了する", new ExitAppOnClickListener(task));
                        dlg = builder.create();
                    } else if (id == CryptoUtil.dialogBaseId + 23) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
                        builder.setCancelable(true);
                        builder.setTitle(task.title);
                        builder.setMessage("dummy");
                        builder.setPositiveButton("ダウンロード開始", new StartDownloadListener(task));
                        builder.setNegativeButton("キャンセル", new CancelDownloadListener(task));
                        builder.setOnCancelListener(new DownloadCancelListener(task));
                        dlg = builder.create();
                        dlg.setCanceledOnTouchOutside(false);
                    } else if (id == CryptoUtil.dialogBaseId + 24) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
                        builder.setCancelable(false);
                        builder.setTitle(task.title);
                        builder.setMessage("dummy");
                        builder.setPositiveButton("アプリを終了する", new ExitAppOnRetryListener(task));
                        dlg = builder.create();
                    }
                    break;
                }
                case 4: {
                    KineticEngineHost lead = ctrl.nativeBridge;
                    Objects.requireNonNull(lead);
                    // The EditText is kept on the host, not in a local, so onPrepareDialog can
                    // later put the "default_name" argument into the same view.
                    if (id == AppConfig.inputDialogBaseId + 2000) {
                        lead.textInput = new EditText(lead.activity);
                        DialogInterface.OnClickListener listener = new NameInputOkListener(lead);
                        AlertDialog.Builder builder = new AlertDialog.Builder(lead.activity);
                        builder.setCancelable(false);
                        builder.setView(lead.textInput);
                        builder.setMessage("名前を入力して下さい。");
                        builder.setPositiveButton("OK", listener);
                        dlg = builder.create();
                    } else if (id == AppConfig.inputDialogBaseId + 2001) {
                        // args must be present and hold "edit_start_str". Otherwise
                        // startText.length() below throws NullPointerException.
                        String title = args.getString("title_str");
                        String startText = args.getString("edit_start_str");
                        String okText = args.getString("ok_button_str");
                        String cancelText = args.getString("cancel_button_str");
                        EditText editText = new EditText(lead.activity);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editText.setText(startText);
                        // Selects the whole starting text so typing replaces it. For "abc" the
                        // selection is 0 to 3.
                        editText.setSelection(0, startText.length());
                        DialogInterface.OnClickListener okLsn = new TextInputOkListener(lead, editText);
                        // The cancel listener receives the starting text, not the edited view.
                        DialogInterface.OnClickListener cancelLsn = new TextInputCancelListener(lead, startText);
                        AlertDialog.Builder builder = new AlertDialog.Builder(lead.activity);
                        builder.setCancelable(false);
                        builder.setView(editText);
                        builder.setTitle(title);
                        builder.setPositiveButton(okText, okLsn);
                        builder.setNegativeButton(cancelText, cancelLsn);
                        dlg = builder.create();
                    } else if (id == AppConfig.inputDialogBaseId + 2002) {
                        String title = args.getString("title_str");
                        String startText = args.getString("edit_start_str");
                        String okText = args.getString("ok_button_str");
                        String cancelText = args.getString("cancel_button_str");
                        EditText editText = new EditText(lead.activity);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editText.setText(startText);
                        editText.setSelection(0, startText.length());
                        DialogInterface.OnClickListener okLsn = new AltTextInputOkListener(lead, editText);
                        DialogInterface.OnClickListener cancelLsn = new AltTextInputCancelListener(lead, startText);
                        AlertDialog.Builder builder = new AlertDialog.Builder(lead.activity);
                        builder.setCancelable(false);
                        builder.setView(editText);
                        builder.setTitle(title);
                        builder.setPositiveButton(okText, okLsn);
                        builder.setNegativeButton(cancelText, cancelLsn);
                        dlg = builder.create();
                    } else {
                        // Any other id in this state is passed to CryptoUtil again with the host's
                        // activity. If that also yields null, this method returns null.
                        dlg = CryptoUtil.createDialog(lead.activity, id, args);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        ActivityController ctrl = controller;
        switch (ctrl.state) {
            case 4: {
                KineticEngineHost host = ctrl.nativeBridge;
                synchronized (host.lock) {
                    try {
                        host.nativeInterface.JniOnCreateOptionsMenu();
                    } catch (Exception e) {
                        host.reportError(e.toString());
                    }
                    // Set inside the lock after the try, so the menu is suppressed even when the
                    // native call throws.
                    result = false;
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityController ctrl = controller;
        Objects.requireNonNull(ctrl);
        // Clears the static progress-dialog state so a later activity instance does not reopen or
        // dismiss a dialog that belonged to this one.
        CryptoUtil.progressDialog = null;
        CryptoUtil.cancelPending = false;
        switch (ctrl.state) {
            case 3: {
                DownloadController task = (DownloadController) ctrl.downloader;
                Activity activity = task.activity;
                if (activity != null) {
                    // Service teardown happens only when a service reference is held.
                    // unbindService uses the same connection object that advance bound with.
                    if (task.service != null) {
                        Context context = activity.getApplicationContext();
                        context.unbindService(task.serviceConnection);
                        context
                                .stopService(new Intent(context, VAAnigemaLibDownloadService3.class));
                        task.service = null;
                    }
                }
                break;
            }
            case 2: {
                LoaderStep loader = ctrl.loader;
                Objects.requireNonNull(loader);
                break;
            }
            case 4: {
                KineticEngineHost lead = ctrl.nativeBridge;
                // Native destroy and view removal happen under the lock. The references are
                // cleared after the lock is released.
                synchronized (lead.lock) {
                    try {
                        lead.nativeInterface.JniOnDestroy();
                    } catch (Exception e) {
                        lead.reportError("onDestroy: " + e.toString());
                    }
                    lead.removeViews();
                    lead.removeOverlay();
                }
                lead.rootLayout = null;
                lead.nativeInterface = null;
                lead.helper = null;
                lead.activity = null;
                lead.context = null;
                break;
            }
        }
        // Billing is taken down only when this controller holds a session and a shared client
        // exists.
        BillingSession session = ctrl.billing;
        if (session != null) {
            com.android.billingclient.api.a_2 client = PurchaseManager.billingClient;
            if (client != null) {
                com.android.billingclient.api.b_2 clientImpl = (com.android.billingclient.api.b_2) client;
                // Ends the billing connection: unbinds the service and stops its executor.
                try {
                    clientImpl.d.f();
                    y0.q_2 connection = clientImpl.g;
                    if (connection != null) {
                        synchronized (connection.lock) {
                            connection.listener = null;
                            connection.disconnected = true;
                        }
                    }
                    if (clientImpl.g != null && clientImpl.f != null) {
                        z0.a_2.a("BillingClient", "Unbinding from service.");
                        clientImpl.e.unbindService(clientImpl.g);
                        clientImpl.g = null;
                    }
                    clientImpl.f = null;
                    ExecutorService executor = clientImpl.r;
                    if (executor != null) {
                        executor.shutdownNow();
                        clientImpl.r = null;
                    }
                } catch (Exception e) {
                    z0.a_2.b("BillingClient", "There was an exception while ending connection: " + e);
                } finally {
                    // The finally block stores 3 whether or not a step above threw.
                    clientImpl.a = 3;
                }
                // Clearing the static client and result leaves nothing for later code to reuse
                // from this activity.
                PurchaseManager.billingClient = null;
                PurchaseManager.billingResult = null;
            }
        }
        // The state field is not reset, so it still holds the last step reached when these
        // references become null.
        ctrl.nativeBridge = null;
        ctrl.rootLayout = null;
        ctrl.launcher = null;
        ctrl.loader = null;
        ctrl.downloader = null;
        ctrl.billing = null;
        ctrl.savedState = null;
    }

    /**
     * Case 4 has no break, but default only breaks, so super.onLowMemory runs in every state.
     */
    @Override
    public void onLowMemory() {
        ActivityController ctrl = controller;
        switch (ctrl.state) {
            case 4: {
                KineticEngineHost host = ctrl.nativeBridge;
                synchronized (host.lock) {
                    try {
                        host.nativeInterface.JniOnLowMemory();
                    } catch (Exception e) {
                        host.reportError(e.toString());
                    }
                }
            }
            default:
                break;
        }
        super.onLowMemory();
    }

    /**
     * super runs first. In state 4, only an intent carrying a data URI is forwarded, as its string
     * form; other intents are ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActivityController acController = controller;
        switch (acController.state) {
            case 4: {
                KineticEngineHost lead = acController.nativeBridge;
                Objects.requireNonNull(lead);
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        synchronized (lead.lock) {
                            try {
                                lead.nativeInterface.JniOnNewIntentUri(uri.toString());
                            } catch (Exception e) {
                                lead.reportError(e.toString());
                            }
                        }
                    }
                }
                break;
            }
            case 1: {
                LauncherStep launcher = acController.launcher;
                Objects.requireNonNull(launcher);
                break;
            }
            default:
                break;
        }
    }

    /**
     * On every pause, in any state, an open CryptoUtil progress dialog (dialogBaseId+3) is
     * dismissed. onResume shows it again while cancelPending is set.
     */
    @Override
    public void onPause() {
        super.onPause();
        ActivityController ctrl = controller;
        Activity activity = ctrl.activity;
        if (CryptoUtil.progressDialog != null) {
            CryptoUtil.progressDialog = null;
            activity.dismissDialog(CryptoUtil.dialogBaseId + 3);
        }
        switch (ctrl.state) {
            case 4: {
                KineticEngineHost host = ctrl.nativeBridge;
                // resumed is cleared before the native pause, so the flag is already false while
                // JniOnPause runs.
                host.resumed = false;
                synchronized (host.lock) {
                    try {
                        host.nativeInterface.JniOnPause();
                    } catch (Exception e) {
                        host.reportError("onPause: " + e.toString());
                    }
                    // Done inside the lock after JniOnPause. unregisterReceiver throws
                    // IllegalArgumentException if batteryReceiver is not registered at this point.
                    host.activity.unregisterReceiver(host.batteryReceiver);
                }
                if (host.overlayView != null) {
                    host.overlayView.setVisibility(View.VISIBLE);
                    host.overlayView.onPause();
                }
                // Any playing video is stopped and its views removed. pendingResume is cleared so
                // playback is not marked to continue.
                if (host.videoView != null) {
                    host.pendingResume = false;
                    host.videoView.stopPlayback();
                    host.removeViews();
                }
                break;
            }
            case 1: {
                LauncherStep launcher = ctrl.launcher;
                Objects.requireNonNull(launcher);
                break;
            }
            case 2: {
                LoaderStep loader = ctrl.loader;
                Objects.requireNonNull(loader);
                break;
            }
            case 3: {
                DownloadController task = (DownloadController) ctrl.downloader;
                // Polling stops while paused; onResume installs a fresh ProgressHandler.
                task.dismissDialog();
                task.handler = null;
                break;
            }
            default:
                break;
        }
    }

    /**
     * CryptoUtil prepares every id first. The state-specific steps below then adjust the dialog.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        ActivityController ctrl = controller;
        Objects.requireNonNull(ctrl);
        CryptoUtil.prepareDialog(id, dialog, args);
        switch (ctrl.state) {
            case 1: {
                LauncherStep launcher = ctrl.launcher;
                Objects.requireNonNull(launcher);
                break;
            }
            case 2: {
                LoaderStep loader = ctrl.loader;
                Objects.requireNonNull(loader);
                break;
            }
            case 3: {
                DownloadController task = (DownloadController) ctrl.downloader;
                Objects.requireNonNull(task);
                String message;
                // For ids +20 to +24, the "message" argument replaces the text set in
                // onCreateDialog. If args or the message is missing, the earlier text stays. For
                // example, advance shows +21 with a message made of the fixed prefix plus the
                // exception's reason.
                if (id == CryptoUtil.dialogBaseId + 20) {
                    if (args == null) {
                        break;
                    }
                    message = args.getString("message");
                    if (message == null) {
                        break;
                    }
                } else if (id == CryptoUtil.dialogBaseId + 21) {
                    if (args == null) {
                        break;
                    }
                    message = args.getString("message");
                    if (message == null) {
                        break;
                    }
                } else if (id == CryptoUtil.dialogBaseId + 22) {
                    if (args == null) {
                        break;
                    }
                    message = args.getString("message");
                    if (message == null) {
                        break;
                    }
                } else if (id == CryptoUtil.dialogBaseId + 23) {
                    if (args == null) {
                        break;
                    }
                    message = args.getString("message");
                    if (message == null) {
                        break;
                    }
                } else if (id == CryptoUtil.dialogBaseId + 24) {
                    if (args == null) {
                        break;
                    }
                    message = args.getString("message");
                    if (message == null) {
                        break;
                    }
                } else {
                    break;
                }
                // The cast holds for these ids because onCreateDialog builds them with
                // AlertDialog.Builder in state 3.
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setMessage(message);
                break;
            }
            case 4: {
                KineticEngineHost lead = ctrl.nativeBridge;
                Objects.requireNonNull(lead);
                if (id == AppConfig.inputDialogBaseId + 2000) {
                    // A "default_name" argument is written into the shared textInput, which is
                    // then set as the dialog's view again.
                    if (args != null) {
                        String defaultName = args.getString("default_name");
                        if (defaultName != null) {
                            lead.textInput.setText(defaultName);
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            alertDialog.setView(lead.textInput);
                        }
                    }
                } else if (id == AppConfig.inputDialogBaseId + 2001) {
                    // 処理なし
                } else if (id == AppConfig.inputDialogBaseId + 2002) {
                    // 処理なし
                } else {
                    CryptoUtil.prepareDialog(id, dialog, args);
                    break;
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        ActivityController ctrl = controller;
        switch (ctrl.state) {
            case 4: {
                KineticEngineHost host = ctrl.nativeBridge;
                Objects.requireNonNull(host);
                // Only a refusal of request 1000 is reported to the engine, as JniLocationOnFail,
                // and so is an interrupted request (no results); a grant is not reported here.
                // super still runs for every request.
                if (requestCode == 1000 && (grantResults.length == 0 ||
                        grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    synchronized (host.lock) {
                        try {
                            host.nativeInterface.JniLocationOnFail();
                        } catch (Exception e) {
                            host.reportError(e.toString());
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The cancel-in-progress dialog is shown again before anything else, even when the storage
     * check below fails.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityController ctrl = controller;
        Activity activity = ctrl.activity;
        if (CryptoUtil.cancelPending) {
            Bundle msgArgs = new Bundle();
            msgArgs.putString("message", "処理をキャンセル中…。");
            CryptoUtil.showDialog(activity, CryptoUtil.dialogBaseId + 3, msgArgs);
        }
        // Without an external files directory no state step runs, so a state-0 activity stays at 0
        // and startup never begins. The error dialog's listener gets the controller.
        if (ctrl.activity.getExternalFilesDir(null) == null) {
            CryptoUtil.showErrorDialog(
                    ctrl.activity,
                    "エラー",
                    "SD カードにアクセスできませんでした。アプリケーションを終了します。",
                    new ExitOnErrorListener(ctrl));
        } else {
            switch (ctrl.state) {
                case 0: {
                    // This is where startup begins. With a launcher, state becomes 1; without one,
                    // advance recurses and state becomes 2 with LoadTask posted.
                    ctrl.advance();
                    break;
                }
                case 1: {
                    LauncherStep launcher = ctrl.launcher;
                    Objects.requireNonNull(launcher);
                    break;
                }
                case 2: {
                    LoaderStep loader = ctrl.loader;
                    Objects.requireNonNull(loader);
                    break;
                }
                case 3: {
                    DownloadController task = (DownloadController) ctrl.downloader;
                    // Replaces the handler that onPause set to null and polls again at once.
                    task.handler = task.new ProgressHandler();
                    task.handler.scheduleNext(0L);
                    break;
                }
                case 4: {
                    KineticEngineHost lead = ctrl.nativeBridge;
                    lead.onResume();

                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Only the running engine is told of the start. Earlier steps get no start callback.
     */
    @Override
    public void onStart() {
        super.onStart();
        KineticEngineHost lead;
        switch (controller.state) {
            case 4: {
                lead = controller.nativeBridge;
                lead.onStart();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only state 4 forwards the stop. Errors get the "onStop: " prefix so reportError can tell
     * which callback failed.
     */
    @Override
    public void onStop() {
        super.onStop();
        KineticEngineHost lead;
        switch (controller.state) {
            case 4: {
                lead = controller.nativeBridge;
                synchronized (lead.lock) {
                    try {
                        lead.nativeInterface.JniOnStop();
                    } catch (Exception e) {
                        lead.reportError("onStop: " + e.toString());
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Configuration changes get no handling beyond super and a check that the controller
        // exists.
        super.onConfigurationChanged(newConfig);
        Objects.requireNonNull(controller);
    }
}
