/*
 * Talks to the billing API through HttpRequester: fetchNonce gets a one-time nonce, and
 * fetchPurchases sends that nonce, encrypted with a key, to get the purchase list. The caller
 * orders the two calls, since the nonce from the first is an input of the second. Every request is
 * built by open, which sets the user agent, language and Iai-Authorization headers. Responses are
 * JSON: an error key sends the call down its callback's error path, and a body that cannot be
 * parsed is reported together with the raw body.
 */
package billing;

import android.app.Activity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.kinetic.market.AppConfig;
import app.kinetic.market.CancelHolderList;
import app.ui.theme.ErrorFormatter;
import common.CryptoUtil;
import common.HttpRequester;

/**
 * The in-app billing API: the user's token, the one-time nonce each request carries, and the
 * purchase list.
 */
public class InAppBillingApi {
    /** Gets a nonce for the next request. */
    public interface NonceCallback {
        /**
         * Receives the value of the response's nonce field.
         */
        void onNonce(String nonce);

        void onError(String message);

        void onCancel();
    }

    /** A purchase's callback; PurchaseStarter reaches its listener through CancelHolder. */
    public interface BillingCallback {
    }

    /** Gets the purchase list: the number of purchases and their data. */
    public interface PurchaseCallback {
        /**
         * responseCode is the number of purchases, not an HTTP status, and itemQuery is the JSON
         * array as text; three purchases give 3 and the array's text.
         */
        void onResult(int responseCode, String itemQuery);
    }

    /** An item-info request's callback; PurchaseItemRequest reaches it as PurchaseCallbackAdapter. */
    public interface ResultCallback {
    }

    /** The Iai-Authorization token: the app and the device. */
    public static String initToken(Activity activity) {
        // The token is the app id, a colon and the device key.
        return AppConfig.APP_ID + ":" + CryptoUtil.getDeviceKey(activity);
    }

    public static void fetchNonce(Activity activity, String message, boolean showProgress, String token,
            final NonceCallback callback) {
        try {
            HttpURLConnection connection = open(ApiUrls.nonceUrl(), token);
            connection.setRequestMethod("GET");
            new HttpRequester().send(activity, connection, null, message, showProgress, new HttpRequester.RequestCallback() {
                @Override
                public void onResponse(String body) {
                    try {
                        JSONObject json = new JSONObject(body);
                        // An error key takes precedence over any nonce and is reported by its
                        // error_description.
                        if (json.has("error")) {
                            callback.onError(json.getString("error_description"));
                        } else {
                            callback.onNonce(json.getString("nonce"));
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON, or that lacks the expected field, is reported
                        // with the raw body appended.
                        callback.onError(ErrorFormatter.format("受信データの解析に失敗しました。", body));
                    }
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            });
        } catch (IOException e) {
            // Failures before the request goes out, such as a malformed address, are reported as
            // an IO error with the exception's text.
            callback.onError("IO エラーです。" + e.toString());
        }
    }

    /**
     * Fetches the purchases (of itemId only, when given), the nonce encrypted with the key. Each
     * purchase's data is added to items; the callback gets their number and the list.
     */
    public static void fetchPurchases(Activity activity, String message, boolean showProgress, String itemId,
            String authorization, String nonce, String encryptionKey, final ArrayList items,
            final PurchaseCallback callback) {
        // callback must be a CancelHolderList. Errors and cancels go straight to its listCallback,
        // while success uses the PurchaseCallback method.
        final CancelHolderList holder = (CancelHolderList) callback;
        try {
            // The nonce's bytes, in the platform's default charset, are encrypted with the decoded
            // key and Base64-encoded, then URL-encoded into the query.
            String encrypted = CryptoUtil.toBase64(CryptoUtil.encrypt(CryptoUtil.decodeKey(encryptionKey), nonce.getBytes()));
            String query = "encrypt_nonce=" + CryptoUtil.urlEncode(encrypted)
                    + "&type=" + CryptoUtil.urlEncode("inapp")
                    + "&package_name=" + CryptoUtil.urlEncode(activity.getPackageName());
            // Without itemId, all the package's in-app purchases are requested; with one, the
            // array-style parameter narrows the list to that item.
            if (itemId != null) {
                query += "&" + CryptoUtil.urlEncode("in_app_item_ids[]") + "=" + CryptoUtil.urlEncode(itemId);
            }
            HttpURLConnection connection = open(ApiUrls.purchaseListUrl() + "?" + query, authorization);
            connection.setRequestMethod("GET");
            new HttpRequester().send(activity, connection, null, message, showProgress, new HttpRequester.RequestCallback() {
                @Override
                public void onResponse(String body) {
                    try {
                        JSONObject json = new JSONObject(body);
                        if (json.has("error")) {
                            // Here the error field is read as an int code and passed on with the
                            // description; a value that cannot be read as an int falls through to
                            // the parse-failure path.
                            holder.listCallback.onError(json.getInt("error"), json.getString("error_description"));
                            return;
                        }
                        JSONArray data = json.getJSONArray("inapp_purchase_data_list");
                        for (int i = 0; i < data.length(); i++) {
                            // Each entry is read as a string and added to the caller's list, so
                            // items grows by the array's length; an empty array adds nothing and
                            // reports 0.
                            items.add(data.getString(i));
                        }
                        callback.onResult(data.length(), data.toString());
                    } catch (JSONException e) {
                        // Parse failures use code 0, as do the transport and crypto errors below.
                        holder.listCallback.onError(0, ErrorFormatter.format("受信データの解析に失敗しました。", body));
                    }
                }

                @Override
                public void onError(String error) {
                    holder.listCallback.onError(0, error);
                }

                @Override
                public void onCancel() {
                    holder.listCallback.onCancel();
                }
            });
        } catch (InvalidKeySpecException e) {
            // This catch must come before its superclass GeneralSecurityException, so that a bad
            // key gets its own message.
            holder.listCallback.onError(0, "キースペックが不正です。");
        } catch (GeneralSecurityException e) {
            holder.listCallback.onError(0, "暗号化に失敗しました。" + e.toString());
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is an IOException, so this catch must come before the
            // IO one.
            holder.listCallback.onError(0, "サポートされていないエンコーディング形式です。");
        } catch (IOException e) {
            holder.listCallback.onError(0, "IO エラーです。" + e.toString());
        }
    }

    /**
     * open only configures the connection: openConnection does not contact the server, and each
     * caller sets the request method itself.
     */
    private static HttpURLConnection open(String url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", CryptoUtil.USER_AGENT);
        connection.setRequestProperty("Accept-Language", "jp");
        // Every request carries the caller's token in this header; fetchPurchases passes its
        // authorization argument here.
        connection.setRequestProperty("Iai-Authorization", token);
        return connection;
    }
}
