/*
 * CancelHolderList forwards results to onResponse, and fetchPurchases calls onError and onCancel
 * directly.
 */
package app.kinetic.market;

/**
 * How a purchase-list request ends, told to the engine.
 */
public interface ItemListener {
    void onResponse(int responseCode, String itemQuery);

    void onError(int code, String message);

    void onCancel();
}
