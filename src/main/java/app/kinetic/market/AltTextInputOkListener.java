/*
 * Reads the dialog's field as TextInputOkListener does and sends through the same locked send
 * path; only deliver is overridden, so the text reaches JniOnInputTextAlt.
 */
package app.kinetic.market;

import android.widget.EditText;

/**
 * OK on the second text input dialog: the entered text goes to the engine's other input call.
 */
public class AltTextInputOkListener extends TextInputOkListener {
    public AltTextInputOkListener(KineticEngineHost host, EditText editText) {
        super(host, editText);
    }

    @Override
    public void deliver(String text) {
        host.nativeInterface.JniOnInputTextAlt(text);
    }
}
