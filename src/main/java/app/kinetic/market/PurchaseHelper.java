/*
 * Starts in-app billing flows and keeps a local purchased marker. requestPurchase and
 * requestItemInfo each create fresh tokens with InAppBillingApi.initToken and pass a request
 * object to fetchNonce, which shows an optional progress dialog. Purchase results go to
 * PurchaseListener through CancelHolder, and item info goes to ItemListener through
 * CancelHolderList. savePurchaseState records a purchase as a hashed key and value pair in the
 * "VAMarketPref" preferences.
 */
package app.kinetic.market;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import billing.InAppBillingApi;
import billing.ItemListRequest;
import billing.PurchaseCallbackAdapter;
import billing.PurchaseItemRequest;
import common.CryptoUtil;

public class PurchaseHelper {

	public void requestPurchase(Activity activity, final String itemId, boolean showProgress, final PurchaseListener purchaseListener) {
		String appId = AppConfig.APP_ID;
		InAppBillingApi.BillingCallback callback = new CancelHolder(purchaseListener);
		String itemToken = InAppBillingApi.initToken(activity);
		PurchaseCallbackAdapter purchaseRequest = new PurchaseCallbackAdapter(appId, activity, showProgress, itemToken, null, itemId, callback);
		// The info step gets its own token, separate from the one held by the purchase request.
		String infoToken = InAppBillingApi.initToken(activity);
		// アイテム情報の取得後に購入処理へ進む
		InAppBillingApi.fetchNonce(activity, "アイテム情報を取得中…。", showProgress, infoToken,
				new PurchaseItemRequest(null, activity, itemId, infoToken, showProgress, purchaseRequest));
	}

	public void requestItemInfo(Activity activity, String itemName, boolean showRequestDialog, final ItemListener itemListener) {
		InAppBillingApi.PurchaseCallback callback = new CancelHolderList(itemListener);
		String itemToken = InAppBillingApi.initToken(activity);
		// Passed empty, so the item list is filled by the request rather than by the caller.
		ArrayList<String> items = new ArrayList<String>();
		InAppBillingApi.fetchNonce(activity, "アイテムの購入情報を取得中…。", showRequestDialog, itemToken,
				new ItemListRequest(activity, showRequestDialog, null, itemToken, items, callback));
	}
	
	public void savePurchaseState(Activity activity, String itemName) {
		try {
			// 購入済みフラグをハッシュ化したキーと値で保存する
			String key = CryptoUtil.hash((String) null + itemName + CryptoUtil.getDeviceKey(activity)
					+ "apurichankeyKineticAnigema_Old_PurchaseItem");
			String value = CryptoUtil.hash((String) null + itemName + CryptoUtil.getDeviceKey(activity)
					+ "apurichankeyKineticAnigema_Old_PurchaseItem_True");
			SharedPreferences prefs = activity.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			// apply writes asynchronously; a NoSuchAlgorithmException from hashing leaves nothing
			// stored.
			editor.apply();
		}
		catch (NoSuchAlgorithmException e) {

		}
	}

}
