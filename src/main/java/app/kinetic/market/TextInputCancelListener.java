/*
 * Base of the input dialog listeners: onClick chooses the text, send takes the engine lock and
 * handles failures, and deliver chooses the engine call, which subclasses override.
 */
package app.kinetic.market;

import android.content.DialogInterface;

/**
 * Cancel on the text input dialog: the start text goes to the engine unchanged. The other input
 * listeners send through the same path.
 */
public class TextInputCancelListener implements DialogInterface.OnClickListener {
    public final KineticEngineHost host;
    public final String startText;

    public TextInputCancelListener(KineticEngineHost host, String startText) {
        this.host = host;
        this.startText = startText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        send(startText);
    }

    /** Sends the text under the engine's lock; an engine error goes to reportError. */
    public void send(String text) {
        // Dialog clicks arrive on the UI thread, and the lock keeps this call from overlapping
        // other engine calls that take host.lock, such as MarketRequest answers.
        synchronized (host.lock) {
            try {
                deliver(text);
            } catch (Exception e) {
                // An engine failure is reported rather than rethrown, so it does not escape the
                // dialog's click handler.
                host.reportError(e.toString());
            }
        }
    }

    public void deliver(String text) {
        host.nativeInterface.JniOnInputText(text);
    }
}
