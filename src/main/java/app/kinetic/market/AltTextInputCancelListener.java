/*
 * Keeps TextInputCancelListener's cancel behaviour, sending the unchanged start text under the
 * engine lock, and swaps only the engine call that receives the text.
 */
package app.kinetic.market;

/**
 * Cancel on the second text input dialog: the start text goes to the engine's other input call.
 */
public class AltTextInputCancelListener extends TextInputCancelListener {
    public AltTextInputCancelListener(KineticEngineHost host, String startText) {
        super(host, startText);
    }

    @Override
    public void deliver(String text) {
        host.nativeInterface.JniOnInputTextAlt(text);
    }
}
