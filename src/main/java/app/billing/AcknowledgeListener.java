/*
 * Receives the result of an acknowledge request started by AcknowledgeTask and reports it to that
 * task's handler: onSuccess when the a field is zero, otherwise onError with a message that
 * carries the code.
 */
package app.billing;

import app.handlers.AcknowledgeHandler;

import y0.b_2;
import y0.e_2;

public class AcknowledgeListener implements b_2 {
    public final PurchaseManager.AcknowledgeTask owner;
    public AcknowledgeListener(PurchaseManager.AcknowledgeTask owner) {
        this.owner = owner;
    }
    public void a(e_2 billingResult) {
        try {
            // Any nonzero a counts as a failure, and its value is appended to the message; a code
            // of 7, for example, ends the text with "errno=7".
            if (billingResult.a != 0) {
                int errno = billingResult.a;
                String errdesc = "アイテムの承認処理において、アイテム情報の取得に失敗しました。"
                        + "\nerrno=" + Integer.toString(errno);
                ((AcknowledgeHandler) owner.callback).onError(errdesc);
            } else {
                ((AcknowledgeHandler) owner.callback).onSuccess();
            }
        } catch (Exception e) {
            ((AcknowledgeHandler) owner.callback).onError("アイテムの承認処理に失敗しました。" + e.getMessage());
        }
    }
}
