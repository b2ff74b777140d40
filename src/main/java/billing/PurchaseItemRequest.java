/*
 * Once a nonce arrives, encrypts it with the decoded key and sends it, with type inapp, the
 * package name and the item id, as a GET query to the item-info URL, carrying the authorization in
 * the Iai-Authorization header. HttpRequester returns the body, which is parsed as JSON: a server
 * error is passed on with its own code, otherwise a confirmation dialog with the item's name and
 * price is shown after CryptoUtil.pendingListener is set to a PurchaseStarter wrapping the
 * adapter. The callback must be a PurchaseCallbackAdapter, and for cancels its inner callback must
 * be a CancelHolder. Local failures are reported with code 0.
 */
package billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.kinetic.market.CancelHolder;
import app.ui.theme.ErrorFormatter;
import common.CryptoUtil;
import common.DialogUtil;
import common.HttpRequester;

public class PurchaseItemRequest implements InAppBillingApi.NonceCallback {
    /**
     * Key text decoded by CryptoUtil.decodeKey for every nonce; a bad value reaches the caller as
     * one of the key or cipher error messages.
     */
    public final String encryptionKey;
    public final Activity activity;
    public final String itemId;
    public final String authorization;
    public final boolean showProgress;
    /**
     * Declared as ResultCallback, but every method casts it to PurchaseCallbackAdapter, so another
     * implementation ends in a ClassCastException.
     */
    public final InAppBillingApi.ResultCallback callback;

    /**
     * Forwards a cancel to the adapter's callback, which must be a CancelHolder.
     */
    @Override
    public void onCancel() {
        ((CancelHolder) ((PurchaseCallbackAdapter) callback).callback).listener.onCancel();
    }

    public PurchaseItemRequest(String encryptionKey, Activity activity, String itemId, String authorization, boolean showProgress, InAppBillingApi.ResultCallback callback) {
        this.encryptionKey = encryptionKey;
        this.activity = activity;
        this.itemId = itemId;
        this.authorization = authorization;
        this.showProgress = showProgress;
        this.callback = callback;
    }

    /**
     * Code 0 marks a failure raised before any server response.
     */
    @Override
    public void onError(String message) {
        ((PurchaseCallbackAdapter) callback).onError(0, message);
    }

    @Override
    public void onNonce(String nonce) {
        // Declared outside the try so the finally block can still reach it.
        HttpURLConnection connection = null;
        // The try covers both encryption and connection setup; each checked exception maps to its
        // own message, and IOException is caught last because the URL, protocol and encoding
        // exceptions extend it.
        try {
            byte[] key = CryptoUtil.decodeKey(encryptionKey);
            // getBytes uses the platform default charset.
            byte[] encrypted = CryptoUtil.encrypt(key, nonce.getBytes());
            String encryptedBase64 = CryptoUtil.toBase64(encrypted);
            // The Base64 text is URL-encoded because its plus, slash and equals characters would
            // otherwise be misread in the query string.
            String encryptedNonce = CryptoUtil.urlEncode(encryptedBase64);
            String queryImpl = "encrypt_nonce=" + encryptedNonce;
            queryImpl += "&type=" + CryptoUtil.urlEncode("inapp");
            String packageName = activity.getPackageName();
            String encodedName = CryptoUtil.urlEncode(packageName);
            queryImpl += "&package_name=" + encodedName;
            // The bracketed parameter name is encoded as well, so the brackets travel
            // percent-escaped.
            String itemIdParam = "in_app_item_ids[]";
            String encodedParam = CryptoUtil.urlEncode(itemIdParam);
            String encodedValue = CryptoUtil.urlEncode(itemId);
            queryImpl += "&" + encodedParam + "=" + encodedValue;
            URL url = new URL(ApiUrls.itemInfoUrl() + "?" + queryImpl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestProperty("User-Agent", CryptoUtil.USER_AGENT);
            connection.setRequestProperty("Accept-Language", "jp");
            connection.setRequestProperty("Iai-Authorization", authorization);

            connection.setRequestMethod("GET");

            HttpRequester request = new HttpRequester();
            // The body argument is null since this is a GET; the progress message appears only
            // when showProgress is true.
            request.send(activity, connection, null, "アイテム情報を取得中…。", showProgress, new HttpRequester.RequestCallback() {
                @Override
                public void onResponse(String responseBody) {
                    PurchaseCallbackAdapter adapter = (PurchaseCallbackAdapter) callback;

                    try {
                        JSONObject json = new JSONObject(responseBody);
                        // An error key takes priority over item data, and its numeric code is
                        // forwarded instead of 0.
                        if (json.has("error")) {
                            int errorCode = json.getInt("error");
                            String error = json.getString("error_description");
                            adapter.onError(errorCode, error);
                        } else {
                            JSONArray jsonItems = json.getJSONArray("in_app_items");
                            String itemName = null;
                            int price = 0;
                            // Each pass overwrites name and price, so the last entry wins: items
                            // priced 100 then 200 give a dialog showing 200, and an empty array
                            // leaves name null and price 0.
                            for (int nItem = 0; nItem < jsonItems.length(); nItem++) {
                                JSONObject jsonItem = jsonItems.getJSONObject(nItem);
                                String itemId = jsonItem.getString("in_app_item_id");
                                itemName = jsonItem.getString("in_app_item_name");
                                String description = jsonItem.getString("description");
                                price = jsonItem.getInt("price");
                            }

                            DialogFragment dialog = DialogUtil.buildDialog(
                                    adapter.dialogTag
                                    , itemName + "（￥" + price + "）を購入しますか？"
                                    , "はい"
                                    , "キャンセル"
                            );
                            FragmentManager manager = adapter.activity.getFragmentManager();
                            // Static field, so a later request replaces it; it is assigned before
                            // the dialog is shown.
                            CryptoUtil.pendingListener = new PurchaseStarter(adapter);
                            // The fragment tag here differs from the adapter.dialogTag used to
                            // build the dialog.
                            dialog.show(manager, "purchase_item()");
                        }
                    } catch (JSONException e) {
                        String error = ErrorFormatter.format("受信データの解析に失敗しました。", responseBody);
                        adapter.onError(0, error);
                    }
                }

                // Same route as the outer onCancel, so a cancelled HTTP request and a cancelled
                // nonce look alike to the listener.
                @Override
                public void onCancel() {
                    ((CancelHolder) ((PurchaseCallbackAdapter) callback).callback).listener.onCancel();
                }

                @Override
                public void onError(String message) {
                    ((PurchaseCallbackAdapter) callback).onError(0, message);
                }
            });

        } catch (InvalidKeyException e) {
            ((PurchaseCallbackAdapter) callback).onError(0, "キーが不正です。");
        } catch (InvalidKeySpecException e) {
            ((PurchaseCallbackAdapter) callback).onError(0, "キースペックが不正です。");
        } catch (NoSuchPaddingException e) {
            ((PurchaseCallbackAdapter) callback).onError(0, "パディングが見つかりません。");
        } catch (BadPaddingException e) {
            ((PurchaseCallbackAdapter) callback).onError(0, "パディングが不正です。");
        } catch (IllegalBlockSizeException e) {
            ((PurchaseCallbackAdapter) callback).onError(0, "ブロックサイズが不正です。");
        } catch (NoSuchAlgorithmException e) {
            ((PurchaseCallbackAdapter) callback).onError(0, "アルゴリズムが見つかりません。");
        } catch (UnsupportedEncodingException e) {
            ((PurchaseCallbackAdapter) callback).onError(0, "サポートされていないエンコーディング形式です。");
        } catch (MalformedURLException e) {
            ((PurchaseCallbackAdapter) callback).onError(0, "URL が不正です。");
        } catch (ProtocolException e) {
            ((PurchaseCallbackAdapter) callback).onError(0, "非対応のプロトコルです。");
        } catch (IOException e) {
            ((PurchaseCallbackAdapter) callback).onError(0, "IO エラーです。" + e.toString());
        } finally {
            // The connection is released as soon as the request has been handed over
            if (connection != null)
                connection.disconnect();
        }
    }
}
