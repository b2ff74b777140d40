/*
 * Second step of a purchase: once PurchaseTask's single-sku details query returns, it launches the
 * purchase dialog on the task's activity. Only failures are reported here; the outcome of the
 * purchase itself arrives later through PurchaseManager.PurchaseUpdateListener.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import app.handlers.PurchaseHandler;

import y0.e_2;
import y0.j_2;

public class PurchaseFlowListener implements j_2 {
    public final PurchaseManager.PurchaseTask owner;
    public PurchaseFlowListener(PurchaseManager.PurchaseTask owner) {
        this.owner = owner;
    }
    @Override
    public void a(e_2 billingResult, List<SkuDetails> skuDetailsList) {
        try {
            if (billingResult.a != 0) {
                int errno = billingResult.a;
                String errdesc = "アイテムの購入において、アイテム情報の取得に失敗しました。"
                        + "\nerrno=" + Integer.toString(errno);
                ((PurchaseHandler) owner.callback).onError(errdesc);
            } else {
                // Only the first entry is used, since PurchaseTask asks for a single sku; an empty
                // list throws here, and the catch turns that into onError.
                final SkuDetails skuDetails = skuDetailsList.get(0);
                y0.d_2.a_2 builder = new y0.d_2.a_2();
                ArrayList<SkuDetails> list = new ArrayList<>();
                list.add(skuDetails);
                builder.a = list;
                final y0.d_2 param = builder.a();
                // A nonzero a from the launch call means the dialog never opened; on zero nothing
                // is reported from this listener.
                int errno = PurchaseManager.billingClient.b(owner.activity, param).a;
                if (errno != 0) {
                    String errdesc = "アイテム購入ダイアログが表示できませんでした。"
                            + "\nerrno=" + Integer.toString(errno);
                    ((PurchaseHandler) owner.callback).onError(errdesc);
                }
            }
        } catch(Exception e) {
            ((PurchaseHandler) owner.callback).onError("アイテムの購入に失敗しました。" + e.getMessage());
        }
    }
}
