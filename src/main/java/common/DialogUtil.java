/*
 * Builds a yes/no DialogFragment from four strings that cannot be cancelled. Its buttons go to
 * whatever CryptoUtil.pendingListener holds at click time: the positive one to onConfirm, the
 * negative one to onCancel.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The yes/no dialog whose answer goes to CryptoUtil.pendingListener.
 */
public class DialogUtil {
    public interface DialogListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * The texts go in the fragment's arguments, which a fragment recreated by the system still
     * has. setCancelable(false) leaves the two buttons as the only way to answer.
     */
    public static DialogFragment buildDialog(String title, String message, String positive, String negative) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    public static class ConfirmDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // pendingListener is read at click time, so it must be set before the
                            // dialog can be answered; the same rule holds for the negative button.
                            CryptoUtil.pendingListener.onConfirm();
                        }
                    })
                    .setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CryptoUtil.pendingListener.onCancel();
                        }
                    })
                    .create();
        }
    }
}
