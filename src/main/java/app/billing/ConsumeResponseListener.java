/*
 * Receives the end of a consume started by a PurchaseManager.ConsumeTask and answers that task's
 * callback, which must be a ConsumeHandler because it is cast to one.
 */
package app.billing;

import app.handlers.ConsumeHandler;

import y0.e_2;

public class ConsumeResponseListener {
    public final PurchaseManager.ConsumeTask owner;
    public ConsumeResponseListener(PurchaseManager.ConsumeTask owner) {
        this.owner = owner;
    }
    // The consumed item is no longer owned: its saved purchase goes with it.
    public void a(e_2 billingResult, String purchaseToken) {
        try {
            // Any nonzero a counts as failure, and its value goes into the message as errno.
            if (billingResult.a != 0) {
                String errdesc = "アイテムの消費処理に失敗しました。"
                        + "\nerrno=" + Integer.toString(billingResult.a);
                ((ConsumeHandler) owner.callback).onError(errdesc);
            } else {
                // The saved purchase is removed before onSuccess, so the engine hears of success
                // only after removal; if removal throws, the catch reports an error and onSuccess
                // is not reached.
                PurchaseManager.removePurchase(owner.context, owner.productId);
                ((ConsumeHandler) owner.callback).onSuccess();
            }
        } catch (Exception e) {
            ((ConsumeHandler) owner.callback).onError("アイテムの消費処理に失敗しました。" + e.getMessage());
        }
    }
}
