/*
 * Holds the static billing state that the app's purchase flows share: one billing client, the last
 * setup result, and caches of item details and owned purchases. connect() must run first with
 * appContext set, and every task refuses to work while billingResult is still null. Each task
 * makes its billing call in doInBackground and answers through a callback cast to a handler type,
 * while onCancelled sends status -2 to the native side. Ownership is mirrored into
 * SharedPreferences as hashed entries: they are written when a purchase succeeds or an ownership
 * check finds the item, and removed when ownership is gone.
 */
package app.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;

import com.android.billingclient.api.Purchase;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.handlers.AcknowledgeHandler;
import app.handlers.ConsumeHandler;
import app.handlers.ItemInfoHandler;
import app.handlers.OwnedCheckHandler;
import app.handlers.PurchaseHandler;
import app.market.AcknowledgeItemRequest;
import app.market.CheckItemInHandRequest;
import app.market.GetItemInfoRequest;
import app.market.UseItemRequest;

import common.CryptoUtil;

import y0.h_2;
import y0.q_2;
import y0.r_2;
import y0.u_2;

public class PurchaseManager {
    /**
     * Must be set before connect(); the same context is used to save a completed purchase.
     */
    public static Context appContext;
    /**
     * PurchaseUpdateListener reads this when an update arrives and casts it to PurchaseHandler, so
     * it must still refer to the current purchase's handler at that point.
     */
    public static PurchaseCallback purchaseCallback;
    /**
     * The product id saved to preferences when a purchase update succeeds; it is not taken from
     * the update's purchase list, so it has to be set before the purchase starts.
     */
    public static String purchasingSku;
    public static class ItemInfo {
        public String sku;
        public String price;
        public String title;
        public String description;
    }
    /**
     * One owned purchase as built by cachePurchases.
     */
    public static class PurchaseRecord {
        public String token;
        public String orderId;
        public String signature;
        public boolean acknowledged;
    }

    public static com.android.billingclient.api.a_2 billingClient;
    /**
     * Null until connect() stores a result, either directly or through the setup listener after a
     * bind; the tasks below only check for null, not for the value.
     */
    public static y0.e_2 billingResult;
    /**
     * Filled by ItemInfoListener in reply order; itemsById indexes the same objects by sku.
     */
    public static ArrayList<ItemInfo> items = new ArrayList<>();
    public static HashMap<String,ItemInfo> itemsById = new HashMap<>();
    /**
     * Rebuilt from scratch by every cachePurchases call and keyed by productId, so only the latest
     * query's purchases remain.
     */
    public static HashMap<String,PurchaseRecord> purchasesByProduct = new HashMap<>();

    /**
     * Passed to the client in connect(), so its replies go to the static purchaseCallback rather
     * than to a task.
     */
    public static class PurchaseUpdateListener implements h_2 {
        public void a(y0.e_2 billingResult, List<Purchase> purchases) {
            try {
                // A value of 1 is treated as a user cancel, 0 as success, and any other value as
                // an error that carries that number.
                switch (billingResult.a) {
                    case 1:
                        ((PurchaseHandler) purchaseCallback).onCancel();
                        break;

                    case 0:
                        // The cache is refreshed and the purchase recorded before onSuccess, so
                        // the handler already sees the new state; if either step throws, onSuccess
                        // is skipped and an error is reported instead.
                        cachePurchases(purchases);
                        savePurchase(appContext, purchasingSku);
                        ((PurchaseHandler) purchaseCallback).onSuccess();
                        break;

                    default:
                        int errno = billingResult.a;
                        String errdesc = "アイテムの購入に失敗しました。\nerrno=" + Integer.toString(errno);
                        ((PurchaseHandler) purchaseCallback).onError(errdesc);
                        break;
                }
            } catch(Exception e) {
                ((PurchaseHandler) purchaseCallback).onError("アイテムの購入に失敗しました。" + e.getMessage());
            }
        }
    }

    // Creates the billing client and starts binding to the Play Store billing service.
    public static void connect() {
        // Each call builds a new client and replaces billingClient; the earlier client is not
        // closed here.
        PurchaseUpdateListener listener = new PurchaseUpdateListener();
        Context context = appContext;
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        com.android.billingclient.api.b_2 client = new com.android.billingclient.api.b_2(null, context, listener);
        billingClient = client;
        // Stores the setup outcome when an asynchronous bind completes. After a successful bind
        // connect() returns early, so this is the only path that sets billingResult in that case.
        y0.c_2 stateListener = new y0.c_2() { public void a(y0.e_2 setupResult) { billingResult = setupResult; } };
        y0.e_2 result;
        // When the connection is already valid, a result is stored at once and no rebind happens.
        if (client.e()) {
            z0.a_2.a("BillingClient", "Service connection is valid. No need to re-initialize.");
            result = r_2.k;
        } else {
            // As the log messages show, state 1 means connecting and 3 means closed; both cases
            // store a result without binding.
            int state = client.a;
            if (state == 1) {
                z0.a_2.b("BillingClient", "Client is already in the process of connecting to billing service.");
                result = r_2.d;
            } else if (state == 3) {
                z0.a_2.b("BillingClient",
                        "Client was already closed and can't be reused. Please create another instance.");
                result = r_2.l;
            } else {
                // The state is set to connecting before binding starts and reset to 0 below if no
                // bind succeeds, so a later connect() can try again.
                client.a = 1;
                androidx.appcompat.widget.k_2 broadcastManager = client.d;
                u_2 receiver = (u_2) broadcastManager.b;
                Context receiverContext = (Context) broadcastManager.a;
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // The flag keeps the receiver from being registered twice on the same object.
                if (!receiver.b) {
                    receiverContext.registerReceiver((u_2) receiver.c.b, filter);
                    receiver.b = true;
                }
                z0.a_2.a("BillingClient", "Starting in-app billing setup.");
                // The connection object is created with stateListener before binding, because
                // bindService needs it and it delivers the setup result.
                client.g = new q_2(client, stateListener);
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                List<ResolveInfo> services = client.e.getPackageManager().queryIntentServices(intent, 0);
                if (services != null && !services.isEmpty()) {
                    ServiceInfo serviceInfo = services.get(0).serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String name = serviceInfo.name;
                        String message;
                        // Only a service in the com.android.vending package with a class name is
                        // accepted; any other match is logged and handled as unavailable.
                        if ("com.android.vending".equals(packageName) && name != null) {
                            ComponentName component = new ComponentName(packageName, name);
                            Intent bindIntent = new Intent(intent);
                            bindIntent.setComponent(component);
                            // The client's library version is sent along with the bind intent.
                            bindIntent.putExtra("playBillingLibraryVersion", client.b);
                            // On a successful bind connect() returns without touching
                            // billingResult; the value arrives later through stateListener.
                            if (client.e.bindService(bindIntent, client.g, Context.BIND_AUTO_CREATE)) {
                                z0.a_2.a("BillingClient", "Service was bonded successfully.");
                                return;
                            }
                            message = "Connection to Billing service is blocked.";
                        } else {
                            message = "The device doesn't have valid Play Store.";
                        }
                        z0.a_2.b("BillingClient", message);
                    }
                }
                // Reached when no service resolves, when the resolved service is rejected, or when
                // bindService returns false.
                client.a = 0;
                z0.a_2.a("BillingClient", "Billing service unavailable on device.");
                result = r_2.c;
            }
        }
        billingResult = result;
    }

    /**
     * Looks up details for skus. The results are delivered by ItemInfoListener, so doInBackground
     * returns before the data arrives.
     */
    public static class ItemInfoTask extends AsyncTask<Void,Void,Void> {
        public String [] skus = null;
        public ItemInfoCallback callback = null;
        @Override
        public Void doInBackground(Void... Params) {
            // The caches are cleared even when the lookup then fails, so a failed lookup leaves
            // them empty.
            items.clear();
            itemsById.clear();
            if ( billingResult == null ) {
                String errdesc = "アイテム情報の取得に失敗しました。認証が通っていません。";
                ((ItemInfoHandler) callback).onError(errdesc);
            } else {
                try {
                    // A null skus array makes Arrays.asList throw; that lands in the catch and
                    // becomes onError.
                    List<String> skuList = new ArrayList<String>(Arrays.asList(skus));
                    ArrayList<String> skus = new ArrayList<String>(skuList);
                    final y0.i_2 params = new y0.i_2();
                    // Every query in this class uses the "inapp" product type.
                    params.a = "inapp";
                    params.b = skus;
                    billingClient.d(params, new ItemInfoListener(this));
                } catch (Exception e) {
                    String errdesc = "アイテム情報の取得に失敗しました。" + e.getMessage();
                    ((ItemInfoHandler) callback).onError(errdesc);
                }
            }
            return null;
        }
        @Override
        public void onCancelled() {
            // Cancellation reports -2 straight to native code instead of going through the
            // handler; the handler's listener must be a GetItemInfoRequest.Listener, or the cast
            // throws.
            GetItemInfoRequest.Listener listener = (GetItemInfoRequest.Listener) ((ItemInfoHandler) callback).listener;
            synchronized (listener.outer.plugin.lock) {
                try {
                    listener.outer.plugin.nativeInterface.JniGooglePlayFuncOnFinishOnGetItemInfo(-2, "");
                } catch (Exception e) {
                    listener.outer.plugin.reportError(e.toString());
                }
            }
        }
    }

    /**
     * Starts a purchase in two steps: a details query for the single sku, after which
     * PurchaseFlowListener launches the dialog. The final result comes through
     * PurchaseUpdateListener.
     */
    public static class PurchaseTask extends AsyncTask<Void,Void,Void> {
        public Activity activity = null;
        public String sku = null;
        public PurchaseCallback callback = null;
        @Override
        public Void doInBackground(Void... Params) {
            if ( billingResult == null ) {
                String errdesc = "アイテムの購入に失敗しました。認証が通っていません。";
                ((PurchaseHandler) callback).onError(errdesc);
            } else {
                try {
                    List<String> skuList = new ArrayList<String> ();
                    skuList.add(sku);
                    ArrayList<String> skus = new ArrayList<String>(skuList);
                    final y0.i_2 params = new y0.i_2();
                    params.a = "inapp";
                    params.b = skus;
                    // Only query errors are reported from here. A successful query hands over to
                    // PurchaseFlowListener, which uses this task's activity and callback.
                    billingClient.d(params, new PurchaseFlowListener(this));
                } catch (Exception e) {
                    String errdesc = "アイテムの購入に失敗しました。" + e.getMessage();
                    ((PurchaseHandler) callback).onError(errdesc);
                    return null;
                }
            }
            return null;
        }
        @Override
        public void onCancelled() {
            ((PurchaseHandler) callback).onCancel();
        }
    }

    /**
     * Answers whether productId is owned by re-reading all in-app purchases from the client, then
     * brings the preference entry in line with the answer.
     */
    public static class OwnedCheckTask extends AsyncTask<Void,Void,Void> {
        public Context context = null;
        public String productId = null;
        public OwnedCheckCallback callback = null;
        @Override
        public Void doInBackground(Void... Params) {
            if ( billingResult == null ) {
                String errdesc = "アイテムの所持チェックに失敗しました。認証が通っていません。";
                ((OwnedCheckHandler) callback).onError(errdesc);
            } else {
                try {
                    // This query returns its result directly, so the answer is available before
                    // doInBackground returns.
                    Purchase.a_2 result = billingClient.c("inapp");
                    int errno = result.b.a;
                    if (errno != 0) {
                        String errdesc = "アイテムの所持チェックにおいて、アイテム情報の取得に失敗しました。"
                                + "\nerrno=" + Integer.toString(errno);
                        ((OwnedCheckHandler) callback).onError(errdesc);
                    } else {
                        // The refresh replaces every cached record, so other flows see this
                        // query's purchases afterwards.
                        cachePurchases(result.a);
                        // Result codes: 0 means not owned, and the saved entry is removed; 1 means
                        // owned but not acknowledged; 2 means owned and acknowledged. Both owned
                        // cases save the entry.
                        if ( !purchasesByProduct.containsKey(productId)) {
                            removePurchase(context, productId);
                            ((OwnedCheckHandler) callback).onResult(0);
                        } else {
                            if ( !purchasesByProduct.get(productId).acknowledged) {
                                savePurchase(context, productId);
                                ((OwnedCheckHandler) callback).onResult(1);
                            } else {
                                savePurchase(context, productId);
                                ((OwnedCheckHandler) callback).onResult(2);
                            }
                        }
                    }
                } catch(Exception e) {
                    String errdesc = "アイテムの所持チェックに失敗しました。"
                            + e.getMessage();
                    ((OwnedCheckHandler) callback).onError(errdesc);
                }
            }
            return null;
        }
        @Override
        public void onCancelled() {
            CheckItemInHandRequest.Listener listener = (CheckItemInHandRequest.Listener) ((OwnedCheckHandler) callback).listener;
            synchronized (listener.outer.plugin.lock) {
                try {
                    // On cancellation the native call gets status -2 and 0 as the ownership value.
                    listener.outer.plugin.nativeInterface.JniGooglePlayFuncOnFinishOnCheckItemInHand(-2, 0, "");
                } catch (Exception e) {
                    listener.outer.plugin.reportError(e.toString());
                }
            }
        }
    }

    /**
     * Acknowledges productId's purchase when needed, after refreshing the purchase cache the same
     * way OwnedCheckTask does.
     */
    public static class AcknowledgeTask extends AsyncTask<Void,Void,Void> {
        public String productId = null;
        public AcknowledgeCallback callback = null;
        @Override
        public Void doInBackground(Void... Params) {
            if ( billingResult == null ) {
                String errdesc = "アイテムの承認に失敗しました。認証が通っていません。";
                ((AcknowledgeHandler) callback).onError(errdesc);
            } else {
                try {
                    Purchase.a_2 result = billingClient.c("inapp");
                    int errno = result.b.a;
                    if (errno != 0) {
                        String errdesc = "アイテムの承認処理において、アイテム情報の取得に失敗しました。"
                                + "\nerrno=" + Integer.toString(errno);
                        ((AcknowledgeHandler) callback).onError(errdesc);
                    } else {
                        cachePurchases(result.a);
                        // No request is sent when the product isn't owned or is already
                        // acknowledged; both count as success, so calling again after a success
                        // still reports success.
                        if (!purchasesByProduct.containsKey(productId)
                                || purchasesByProduct.get(productId).acknowledged) {
                            ((AcknowledgeHandler) callback).onSuccess();
                        } else {
                            String Token = purchasesByProduct.get(productId).token;
                            // A missing token throws into the catch below and is reported as an
                            // acknowledge error.
                            if (Token == null)
                            {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            y0.a_2 params = new y0.a_2();
                            params.a = Token;
                            AcknowledgeListener listener = new AcknowledgeListener(this);
                            // The outcome arrives in AcknowledgeListener, which reports to this
                            // task's callback.
                            billingClient.a(params, listener);
                        }
                    }
                } catch(Exception e) {
                    String errdesc = "アイテムの承認処理に失敗しました。"
                            + e.getMessage();
                    ((AcknowledgeHandler) callback).onError(errdesc);
                }
            }
            return null;
        }
        @Override
        public void onCancelled() {
            AcknowledgeItemRequest.Listener listener = (AcknowledgeItemRequest.Listener) ((AcknowledgeHandler) callback).listener;
            synchronized (listener.outer.plugin.lock) {
                try {
                    listener.outer.plugin.nativeInterface.JniGooglePlayFuncOnFinishOnAcknowledgeItem(-2, "");
                } catch (Exception e) {
                    listener.outer.plugin.reportError(e.toString());
                }
            }
        }
    }

    /**
     * Consumes productId's purchase after refreshing the cache; a product that isn't owned counts
     * as already consumed and succeeds.
     */
    public static class ConsumeTask extends AsyncTask<Void,Void,Void> {
        public Context context = null;
        public String productId = null;
        public ConsumeCallback callback = null;
        @Override
        public Void doInBackground(Void... Params) {
            if ( billingResult == null ) {
                String errdesc = "アイテムの消費に失敗しました。認証が通っていません。";
                ((ConsumeHandler) callback).onError(errdesc);
            } else {
                try {
                    Purchase.a_2 result = billingClient.c("inapp");
                    int errno = result.b.a;
                    if (errno != 0) {
                        String errdesc = "アイテムの消費処理において、アイテム情報の取得に失敗しました。"
                                + "\nerrno=" + Integer.toString(errno);
                        ((ConsumeHandler) callback).onError(errdesc);
                    } else {
                        cachePurchases(result.a);
                        if (!purchasesByProduct.containsKey(productId)) {
                            ((ConsumeHandler) callback).onSuccess();
                        } else {
                            String Token = purchasesByProduct.get(productId).token;
                            if (Token == null)
                            {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            y0.f_2 params = new y0.f_2();
                            params.a = Token;
                            ConsumeResponseListener listener = new ConsumeResponseListener(this);
                            // The consume request is queued on the client; the listener is told at once when that fails.
                            com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) billingClient;
                            y0.e_2 consumeResult;
                            // If the client is not ready, no request is made and the listener
                            // receives r_2.l directly.
                            if (!client.e()) {
                                consumeResult = r_2.l;
                            } else {
                                // A non-null return means the request is under way and will call
                                // the listener itself, so the task returns without calling it
                                // again.
                                if (client.i(new y0.k_2(client, params, listener), 30000L, new y0.n_2(listener, params)) != null) {
                                    return null;
                                }
                                consumeResult = client.g();
                            }
                            // In both immediate paths the listener receives the purchase token as
                            // its second argument.
                            listener.a(consumeResult, params.a);
                        }
                    }
                } catch(Exception e) {
					String errdesc = "アイテムの消費処理に失敗しました。"
                            + e.getMessage();
                    ((ConsumeHandler) callback).onError(errdesc);
                }
            }
            return null;
        }
        @Override
        public void onCancelled() {
            // Cancellation sends status -2 to native code under the plugin lock, the same way the
            // other tasks do.
            UseItemRequest.Listener listener = (UseItemRequest.Listener) ((ConsumeHandler) callback).listener;
            synchronized (listener.outer.plugin.lock) {
                try {
                    listener.outer.plugin.nativeInterface.JniGooglePlayFuncOnFinishOnUseItem(-2, "");
                } catch (Exception e) {
                    listener.outer.plugin.reportError(e.toString());
                }
            }
        }
    }

    /**
     * The key is "purchase" followed by the hash of productId joined with the device key, so the
     * stored key depends on the device as well as the product.
     */
    public static String purchaseKey(Context context, String productId) throws NoSuchAlgorithmException {
        return "purchase" + CryptoUtil.hash(productId + CryptoUtil.getDeviceKey(context));
    }

    /**
     * Same as purchaseKey, but "v" is appended before hashing: for productId "gem" the inputs are
     * "gem"+deviceKey and "gem"+deviceKey+"v".
     */
    public static String verifiedPurchaseKey(Context context, String productId) throws NoSuchAlgorithmException {
        return "purchase" + CryptoUtil.hash(productId + CryptoUtil.getDeviceKey(context) + "v");
    }

    /**
     * Stores the verified key as the value under the purchase key, so both can be recomputed from
     * productId and the device key. apply() writes asynchronously.
     */
    public static void savePurchase(Context context, String productId) throws NoSuchAlgorithmException {
        SharedPreferences pref = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(purchaseKey(context,productId), verifiedPurchaseKey(context,productId));
        edit.apply();
    }

    /**
     * Removes only the key entry; if it is absent, nothing changes.
     */
    public static void removePurchase(Context context, String productId) throws NoSuchAlgorithmException {
        SharedPreferences pref = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(purchaseKey(context,productId));
        edit.apply();
    }

    /**
     * Empty marker interface; every use casts the callback to a handler class, so an object that
     * lacks that type fails with ClassCastException.
     */
    public interface PurchaseCallback {}

    /**
     * Clears the map first, so an empty list leaves no records, and a null list throws only after
     * the clear.
     */
    public static void cachePurchases(List<Purchase> purchases) {
        purchasesByProduct.clear();
        for (Purchase purchase : purchases) {
            // A raw state of 4 means pending; every other state counts as purchased.
            if (purchase.c.optInt("purchaseState", 1) != 4) {
                PurchaseRecord record = new PurchaseRecord();
                // The token is read from "token" when present, otherwise from "purchaseToken".
                record.token = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
                record.orderId = purchase.a;
                record.signature = purchase.b;
                // A missing acknowledged field counts as acknowledged, which makes AcknowledgeTask
                // skip the request.
                record.acknowledged = purchase.c.optBoolean("acknowledged", true);
                // Records are keyed by productId, so a second purchase of the same product
                // replaces the first.
                purchasesByProduct.put(purchase.c.optString("productId"), record);
            }
        }
    }

    /**
     * ItemInfoCallback, OwnedCheckCallback, AcknowledgeCallback and ConsumeCallback are markers
     * like PurchaseCallback; each task casts its callback to the matching handler type.
     */
    public interface ItemInfoCallback {}

    public interface OwnedCheckCallback {}

    public interface AcknowledgeCallback {}

    public interface ConsumeCallback {}
}
