package app.kinetic.market;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import billing.DeviceIdentity;
import billing.InAppBillingApi;
import billing.ItemInfoRequest;
import billing.ItemListRequest;
import billing.PurchaseItemRequest;
import util.CryptoUtil;

public class PurchaseHelper extends ProgressRequest {

	public void requestPurchase(Activity activity, final String str, boolean z, final PurchaseListener purchaseListener) {
		String appId = AppConfig.APP_ID;
		InAppBillingApi.BillingCallback callback = new InAppBillingApi.BillingCallback() {
			@Override
			public void onResult(int i, String str) {
				purchaseListener.onResponse(i, str);
			}
		};
		String itemToken = InAppBillingApi.initToken(activity);
		PurchaseItemRequest purchaseRequest = new PurchaseItemRequest(appId, activity, z, itemToken, null, str, callback);
		String infoToken = InAppBillingApi.initToken(activity);
		new ArrayList<String>();
		// アイテム情報の取得後に購入処理へ進む
		InAppBillingApi.runWithProgress(activity, "アイテム情報を取得中…。", z, infoToken,
				new ItemInfoRequest(null, activity, str, infoToken, z, purchaseRequest));
	}

	public void requestItemInfo(Activity activity, String itemName, boolean showRequestDialog, final ItemListener itemListener) {
		InAppBillingApi.PurchaseCallback callback = new InAppBillingApi.PurchaseCallback() {
			@Override
			public void onResult(int responseCode, String itemQuery) {
				itemListener.onResponse(responseCode, itemQuery);
			}
		};
		String itemToken = InAppBillingApi.initToken(activity);
		ArrayList<String> items = new ArrayList<String>();
		InAppBillingApi.runWithProgress(activity, "アイテムの購入情報を取得中…。", showRequestDialog, itemToken,
				new ItemListRequest(activity, showRequestDialog, null, itemToken, items, callback));
	}
	
	public void savePurchaseState(Activity activity, String itemName) {
		try {
			// 購入済みフラグをハッシュ化したキーと値で保存する
			String key = CryptoUtil.hash((String) null + itemName + DeviceIdentity.getDeviceId(activity)
					+ "apurichankeyKineticAnigema_Old_PurchaseItem");
			String value = CryptoUtil.hash((String) null + itemName + DeviceIdentity.getDeviceId(activity)
					+ "apurichankeyKineticAnigema_Old_PurchaseItem_True");
			SharedPreferences prefs = activity.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.apply();
		}
		catch (NoSuchAlgorithmException e) {

		}
	}

}
