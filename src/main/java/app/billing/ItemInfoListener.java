/*
 * Turns a product-details reply into ItemInfo entries in PurchaseManager's shared list and map,
 * then tells the native side that the lookup finished with status 1. Errors go to the task's
 * handler instead, while success is reported directly through the request listener's plugin.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import app.handlers.ItemInfoHandler;
import app.market.GetItemInfoRequest;

import y0.e_2;
import y0.j_2;

public class ItemInfoListener implements j_2 {
    public final PurchaseManager.ItemInfoTask owner;
    public ItemInfoListener(PurchaseManager.ItemInfoTask owner) {
        this.owner = owner;
    }
    @Override
    public void a(e_2 billingResult, List<SkuDetails> skuDetailsList) {
        if ( billingResult.a != 0 ) {
            int errno = billingResult.a;
            String errdesc = "アイテム情報の取得に失敗しました。"
                    + "\nerrno=" + Integer.toString(errno);
            ((ItemInfoHandler) owner.callback).onError(errdesc);
        } else {
            // Entries are appended, not replaced; ItemInfoTask clears both collections before the
            // query, so each lookup starts from empty. A repeated sku adds a second list entry but
            // overwrites the map entry.
            for (int i=0;i<skuDetailsList.size();i++) {
                PurchaseManager.ItemInfo iteminfo = new PurchaseManager.ItemInfo();
                iteminfo.sku = skuDetailsList.get(i).a();
                iteminfo.title = skuDetailsList.get(i).b.optString("title");
                iteminfo.description = skuDetailsList.get(i).b.optString("description");
                iteminfo.price = skuDetailsList.get(i).b.optString("price");
                PurchaseManager.items.add(iteminfo);
                PurchaseManager.itemsById.put(iteminfo.sku, iteminfo);
            }
            GetItemInfoRequest.Listener listener = (GetItemInfoRequest.Listener) ((ItemInfoHandler) owner.callback).listener;
            // The native call runs under the plugin's lock, as every other native callback here
            // does, and an exception from it goes to reportError rather than to the handler.
            synchronized (listener.outer.plugin.lock) {
                try {
                    listener.outer.plugin.nativeInterface.JniGooglePlayFuncOnFinishOnGetItemInfo(1, "");
                } catch (Exception e) {
                    listener.outer.plugin.reportError(e.toString());
                }
            }
        }
    }
}
