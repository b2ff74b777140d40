/*
 * Passes null as the start text, because the text is read from the dialog's EditText at click
 * time. send and deliver are inherited, so the text reaches JniOnInputText under the engine lock.
 */
package app.kinetic.market;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK on the text input dialog: the entered text goes to the engine.
 */
public class TextInputOkListener extends TextInputCancelListener {
    public final EditText editText;

    public TextInputOkListener(KineticEngineHost host, EditText editText) {
        super(host, null);
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        send(editText.getText().toString());
    }
}
