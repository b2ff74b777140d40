/*
 * settle runs the app until its screen text stops changing and prints it; screen renders either
 * the showing AlertDialog with its visible buttons or the controller's state and the engine's
 * recorded calls; button finds a dialog button by label. Presses from -Dpress go in order, each
 * followed by settle with the previous screen so only a change restarts the wait.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.talrovo.kn.lunaria.MainActivity;
import testsupport.Host;
import testsupport.RealManagedDialogs;

/**
 * The start command: launches MainActivity under Robolectric with the content server serving
 * stubs/content, does the host's part (binding the app's download service) and prints the screen.
 * Buttons named in -Dpress=A,B are pressed in turn, printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealManagedDialogs.class)
public class StartApp {
    @Test
    public void run() {
        Host.serve(Host.CONTENT);
        Host.bindDownloadService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting from "", the first screen always counts as a change.
        String screen = settle(activity, "");
        String press = System.getProperty("press", "");
        // With no property there is nothing to press; labels are split on commas.
        for (String label : press.isEmpty() ? new String[0] : press.split(",")) {
            Button button = button(label);
            if (button == null) {
                System.out.println("== no button \"" + label + "\" on the screen");
                // Stops at the first missing label, since the screen later presses expect is no
                // longer there.
                break;
            }
            System.out.println("== press " + label);
            button.performClick();
            screen = settle(activity, screen);
        }
        // Only the server is stopped; Host.server still holds the one serve started.
        Host.server.stop();
    }

    /** Runs the app until its screen holds still, prints it and returns it. */
    static String settle(Activity activity, String before) {
        String[] screen = {before};
        long stable = System.currentTimeMillis();
        long end = stable + 20000;
        // Ends once 1.5 s of real time pass with no change, and after 20 s at most: changes at 0
        // and 800 ms end the loop at about 2300 ms.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stable < 1500) {
            // A condition that always holds makes idleUntil run one 20 ms looper step and return.
            Host.idleUntil(() -> true);
            String now = screen(activity);
            if (!now.equals(screen[0])) {
                screen[0] = now;
                stable = System.currentTimeMillis();
            }
        }
        System.out.println(screen[0]);
        return screen[0];
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog gives null, so the screen falls back to the activity.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        Dialog dialog = shownDialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            out.append("[dialog] ").append(shadowOf(alert).getTitle()).append('\n');
            out.append(shadowOf(alert).getMessage()).append('\n');
            if (alert instanceof ProgressDialog) {
                ProgressDialog progress = (ProgressDialog) alert;
                // An indeterminate dialog has no meaningful count, so only determinate progress is
                // printed.
                if (!progress.isIndeterminate())
                    out.append("progress ").append(progress.getProgress()).append('/').append(progress.getMax()).append('\n');
            }
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                // Hidden buttons and ones with empty labels are left out.
                if (button != null && button.getVisibility() == Button.VISIBLE && button.getText().length() > 0)
                    out.append("[").append(button.getText()).append("] ");
            }
            return out.toString();
        }
        MainActivity app = (MainActivity) activity;
        out.append("[screen] state ").append(app.controller.state).append(activity.isFinishing() ? ", finished" : "");
        // The engine's calls are listed only once the controller reaches state 4, as the name
        // followed by the arguments.
        if (app.controller.state == 4 && app.controller.nativeBridge != null) {
            out.append(", the engine's black content view\n[engine calls]");
            for (Object[] call : app.controller.nativeBridge.nativeInterface.calls)
                out.append("\n  ").append(call[0]).append(Arrays.deepToString(Arrays.copyOfRange(call, 1, call.length)));
        }
        return out.toString();
    }

    static Button button(String label) {
        Dialog dialog = shownDialog();
        if (dialog instanceof AlertDialog) {
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                // The label must match the text exactly; the positive button is checked first.
                if (button != null && label.contentEquals(button.getText()))
                    return button;
            }
        }
        return null;
    }
}
