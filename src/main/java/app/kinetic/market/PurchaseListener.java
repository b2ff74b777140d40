/*
 * CancelHolder.fail calls onError, and ChargeDialogListener calls onCancel from both of its
 * buttons.
 */
package app.kinetic.market;

/**
 * How a purchase ends, told to the engine.
 */
public interface PurchaseListener {
    void onSuccess();

    void onError(int code, String message);

    void onCancel();
}
