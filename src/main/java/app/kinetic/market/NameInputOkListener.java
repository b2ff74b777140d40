/*
 * Reuses TextInputCancelListener's locked send but has no start text, so it passes null. onClick
 * reads the host's shared textInput field, and deliver routes the text to JniOnInputName.
 */
package app.kinetic.market;

import android.content.DialogInterface;

/**
 * OK on the name dialog: the name in the host's text field goes to the engine.
 */
public class NameInputOkListener extends TextInputCancelListener {
    public NameInputOkListener(KineticEngineHost host) {
        super(host, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        send(host.textInput.getText().toString());
    }

    @Override
    public void deliver(String text) {
        host.nativeInterface.JniOnInputName(text);
    }
}
