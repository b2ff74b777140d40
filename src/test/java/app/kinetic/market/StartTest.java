/*
 * Follows the activity from start to destroy through the engine calls it makes. It covers the
 * startup order, the storage failure path, each lifecycle and system callback with and without an
 * engine failure, and the input dialogs. Failures are injected through engine.failure and surface
 * as error dialogs. names and first flatten recorded calls for comparison and are shared with
 * EngineServicesTest, and message reads an alert dialog's text.
 */
package app.kinetic.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.talrovo.kineticlib.KineticNativeInterface;
import jp.co.talrovo.kn.lunaria.MainActivity;
import testsupport.Host;
import testsupport.RealManagedDialogs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealManagedDialogs.class)
public class StartTest {
    static List<String> names(KineticNativeInterface engine) {
        List<String> names = new ArrayList<>();
        // In the full list each call keeps its name at index 0, while calls(name) returns just the
        // arguments.
        for (Object[] call : engine.calls)
            names.add((String) call[0]);
        return names;
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void startRunsTheStepsThenTheEngine() {
        MainActivity activity = Host.startEngine();
        KineticEngineHost host = activity.controller.nativeBridge;
        assertEquals(List.of("JniOnInit", "JniOnCreate", "JniOnStart", "JniOnResume"), names(host.nativeInterface));
        assertEquals(AppConfig.nativeInitArg, host.nativeInterface.calls("JniOnInit").get(0)[0]);
        assertEquals(1, host.nativeInterface.calls("JniOnCreate").get(0)[0]);
        FrameLayout content = host.rootLayout;
        // The root gets an opaque black background, and the overlay is its first child.
        assertEquals(0xFF000000, ((ColorDrawable) content.getBackground()).getColor());
        assertTrue(content.getChildAt(0) instanceof OverlayView);
        // Startup also creates the channel that the download service's notification uses, under
        // the same AppConfig id.
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals(AppConfig.notificationChannelName,
                notifications.getNotificationChannel(AppConfig.notificationChannelId).getName());
    }

    @Test
    public void withoutStorageTheErrorDialogFinishesTheActivity() {
        // With storage in an unknown state, startup stops before the engine runs: controller state
        // stays 0, and the positive button finishes the activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SD カードにアクセスできませんでした。アプリケーションを終了します。", message(dialog));
        assertEquals(0, activity.controller.state);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRunningEngineTakesEachRouteAndItsErrorsReachTheUser() {
        MainActivity activity = Host.startEngine();
        KineticEngineHost host = activity.controller.nativeBridge;
        KineticNativeInterface engine = host.nativeInterface;
        engine.calls.clear();
        // From here on every engine call throws. onPause shows its failure prefixed with the
        // callback name, while the new-intent failure below has no prefix.
        engine.failure = new IllegalStateException("engine broke");
        Host.started.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onPause: java.lang.IllegalStateException: engine broke",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        // The failure does not stop the pause itself, and the failed call is still recorded, which
        // is why JniOnPause and JniOnResume both appear below.
        assertFalse(host.resumed);
        assertTrue(host.overlayView.willNotDraw());
        Host.started.resume();
        assertTrue(host.resumed);
        assertFalse(host.overlayView.willNotDraw());
        activity.onBackPressed();
        // The menu callback returns false, so no menu shows, yet the engine is still told.
        assertFalse(activity.onCreateOptionsMenu(null));
        activity.onLowMemory();
        engine.failure = new IllegalStateException("no uri");
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lunaria://open?x=1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("java.lang.IllegalStateException: no uri", message(ShadowAlertDialog.getLatestAlertDialog()));
        engine.failure = null;
        // An Intent with no data adds no JniOnNewIntentUri call, so the list has only one.
        activity.onNewIntent(new Intent());
        // A denied result and an empty result each end in JniLocationOnFail; the granted one adds
        // no engine call at all, as the full list shows.
        activity.onRequestPermissionsResult(1000, new String[] {"p"}, new int[] {PackageManager.PERMISSION_DENIED});
        // An interrupted request delivers no results: that too is a failure for the engine.
        activity.onRequestPermissionsResult(1000, new String[0], new int[0]);
        activity.onRequestPermissionsResult(1000, new String[] {"p"}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Stop and destroy leave the host without its overlay or activity, and the controller
        // without its bridge.
        Host.started.stop().destroy();
        assertEquals(List.of("JniOnPause", "JniOnResume", "JniOnBackPressed", "JniOnCreateOptionsMenu",
                "JniOnLowMemory", "JniOnNewIntentUri", "JniLocationOnFail", "JniLocationOnFail", "JniOnStop",
                "JniOnDestroy"), names(engine));
        assertEquals("lunaria://open?x=1", engine.calls("JniOnNewIntentUri").get(0)[0]);
        assertNull(host.overlayView);
        assertNull(host.activity);
        assertNull(activity.controller.nativeBridge);
    }

    @Test
    public void theInputDialogsSendTheirTextToTheEngine() {
        MainActivity activity = Host.startEngine();
        KineticNativeInterface engine = activity.controller.nativeBridge.nativeInterface;
        Bundle name = new Bundle();
        name.putString("default_name", "ルナ");
        // Dialog ids are offsets from inputDialogBaseId. 2000 asks for a name with default_name
        // prefilled, and 2001 and 2002 ask for text answered as JniOnInputText and
        // JniOnInputTextAlt.
        activity.showDialog(AppConfig.inputDialogBaseId + 2000, name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ルナ", activity.controller.nativeBridge.textInput.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int id : new int[] {2001, 2002}) {
            Bundle args = new Bundle();
            args.putString("title_str", "タイトル" + id);
            args.putString("edit_start_str", "はじめ");
            args.putString("ok_button_str", "決定");
            args.putString("cancel_button_str", "戻る");
            activity.showDialog(AppConfig.inputDialogBaseId + id, args);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("タイトル" + id, String.valueOf(shadowOf(dialog).getTitle()));
            EditText edit = (EditText) shadowOf(dialog).getView();
            // The start text is preselected, 0 to 3 covering its three characters, so typing
            // replaces it.
            assertEquals(0, edit.getSelectionStart());
            assertEquals(3, edit.getSelectionEnd());
            edit.setText("入力" + id);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // showDialog reuses the dialog already made for this id, so dialog still refers to it.
            // Cancelling sends the start text, the second value in each list below.
            activity.showDialog(AppConfig.inputDialogBaseId + id, args);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // Runs the main looper once, so answers posted to it arrive before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ルナ", engine.calls("JniOnInputName").get(0)[0]);
        assertEquals(List.of("入力2001", "はじめ"), first(engine.calls("JniOnInputText")));
        assertEquals(List.of("入力2002", "はじめ"), first(engine.calls("JniOnInputTextAlt")));
    }

    /**
     * Collects each call's first argument, in recorded order.
     */
    static List<Object> first(List<Object[]> calls) {
        List<Object> values = new ArrayList<>();
        for (Object[] call : calls)
            values.add(call[0]);
        return values;
    }
}
