/*
 * Runs an in-app purchase once the user confirms a dialog. It first fetches a nonce through
 * InAppBillingApi, encrypts it with the adapter's public key and POSTs it with the package name
 * and item id as a form body. The JSON reply is then routed to the CancelHolder listener behind
 * adapter.callback. Every step reads its inputs from the one shared PurchaseCallbackAdapter.
 * Cancels and errors from the dialog, the nonce fetch and the HTTP request all reach that same
 * listener, except a 402 reply, which opens a charge dialog instead.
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

import org.json.JSONException;
import org.json.JSONObject;

import app.kinetic.market.CancelHolder;
import app.ui.theme.ErrorFormatter;
import common.CryptoUtil;
import common.DialogUtil;
import common.HttpRequester;

/**
 * Acts as the confirm dialog's listener: onConfirm starts the whole purchase chain and onCancel
 * ends it before any network work is done.
 */
public class PurchaseStarter implements DialogUtil.DialogListener {
    /**
     * Supplies the activity, token, public key, item id, dialog tag, progress flag and callback;
     * the nested callbacks read it later, so it must stay filled for the whole flow.
     */
    public final PurchaseCallbackAdapter adapter;

    public PurchaseStarter(PurchaseCallbackAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The purchase POST is only built inside onNonce, so no request is sent if the nonce fetch is
     * cancelled or fails.
     */
    @Override
    public void onConfirm() {
        // Nonce を取得し、コールバックで購入リクエストを送信する
        InAppBillingApi.fetchNonce(adapter.activity,
                "購入処理中…。",
                adapter.showProgress,
                adapter.iaiToken,
                new InAppBillingApi.NonceCallback() {


                    // A cancelled nonce fetch is reported as a plain cancel, the same as
                    // cancelling the confirm dialog.
                    @Override
                    public void onCancel() {
                        ((CancelHolder) adapter.callback).listener.onCancel();
                    }

                    // The nonce step gives only a message, so the code is always reported as 0.
                    @Override
                    public void onError(String message) {
                        ((CancelHolder) adapter.callback).listener.onError(0, message);
                    }

                    @Override
                    public void onNonce(String nonce) {
                        // Declared outside the try so that the finally block can disconnect it
                        // whichever way the block ends.
                        HttpURLConnection conn = null;
                        // Failures while building or sending the request map to fixed messages
                        // through CancelHolder.fail with code 0; the three IOException subclasses
                        // must be caught before IOException itself or the later catches would not
                        // compile.
                        try {
                            // The nonce bytes are encrypted with the decoded public key and
                            // Base64-encoded; a bad key or cipher setup ends in one of the
                            // security catches below.
                            String encryptedBase64 = CryptoUtil.toBase64(
                                    CryptoUtil.encrypt(CryptoUtil.decodeKey(adapter.publicKey), nonce.getBytes()));
                            // Each value is URL-encoded so that a Base64 '+', '/' or '=' cannot
                            // break the form body into wrong fields.
                            StringBuilder sb = new StringBuilder();
                            sb.append("encrypt_nonce=")
                                    .append(CryptoUtil.urlEncode(encryptedBase64));
                            sb.append("&package_name=")
                                    .append(CryptoUtil.urlEncode(adapter.activity.getPackageName()));
                            sb.append("&in_app_item_id=")
                                    .append(CryptoUtil.urlEncode(adapter.itemId));
                            sb.append("&type=")
                                    .append(CryptoUtil.urlEncode("inapp"));
                            sb.append("&developer_payload=")
                                    .append(CryptoUtil.urlEncode("xxxxx"));
                            String post = sb.toString();

                            // A bad address from ApiUrls surfaces as MalformedURLException, and
                            // openConnection failures surface as IOException.
                            URL url = new URL(ApiUrls.purchaseItemUrl());
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("User-Agent", CryptoUtil.USER_AGENT);
                            conn.setRequestProperty("Accept-Language", "jp");
                            // The same token used for the nonce fetch authorises the purchase.
                            conn.setRequestProperty("Iai-Authorization", adapter.iaiToken);
                            conn.setRequestMethod("POST");
                            // Needed so that the connection accepts the request body handed to
                            // HttpRequester.
                            conn.setDoOutput(true);

                            // 購入リクエストを送信
                            new HttpRequester().send(adapter.activity,
                                    conn,
                                    post.getBytes(),
                                    "購入処理中…。",
                                    adapter.showProgress,
                                    new HttpRequester.RequestCallback() {
                                        @Override
                                        public void onResponse(String response) {

                                            // Read once here so that every branch below uses the
                                            // same activity, tag and callback.
                                            Activity act = adapter.activity;
                                            String tag = adapter.dialogTag;
                                            InAppBillingApi.BillingCallback cb = adapter.callback;

                                            int errorCode = -1;
                                            String errorDesc = "";
                                            String inAppData = "";
                                            String signature = "";
                                            try {
                                                JSONObject json = new JSONObject(response);
                                                // Any reply that has an "error" key is treated as a
                                                // failure; if the code is not an int or
                                                // error_description is missing, getInt or getString
                                                // throws and the reply is reported as a parse
                                                // failure.
                                                if (json.has("error")) {
                                                    errorCode = json.getInt("error");
                                                    errorDesc = json.getString("error_description");

                                                    // 402 does not report an error to the listener; the
                                                    // charge dialog is shown instead. Its
                                                    // ChargeDialogListener is stored in the static
                                                    // CryptoUtil.pendingListener before show, so any
                                                    // earlier pending listener is replaced.
                                                    if (errorCode == 402) {
                                                        DialogFragment dialog = DialogUtil.buildDialog(tag,
                                                                "ポイントが足りません！チャージを行いますか？", "チャージ画面へ", "キャンセル");
                                                        FragmentManager fm = act.getFragmentManager();
                                                        CryptoUtil.pendingListener = new ChargeDialogListener(cb, act);
                                                        dialog.show(fm, "purchase_item()");
                                                    } else {
                                                        // For 403 the server's description is replaced with
                                                        // a fixed "item already owned" message, but the code
                                                        // is kept.
                                                        if (errorCode == 403) {
                                                            errorDesc = "既に所持しているアイテムです。";
                                                            ((CancelHolder) cb).listener.onError(errorCode, errorDesc);
                                                        } else {
                                                            ((CancelHolder) cb).listener.onError(errorCode, errorDesc);
                                                        }
                                                    }
                                                } else {
                                                    // Success needs both fields; if either is missing,
                                                    // getString throws and the reply is reported as a
                                                    // parse failure even though it had no "error" key.
                                                    inAppData = json.getString("inapp_purchase_data");
                                                    signature = json.getString("inapp_data_signature");
                                                    ((CancelHolder) cb).listener.onSuccess();
                                                }

                                            } catch (JSONException e) {
                                                ((CancelHolder) cb).listener.onError(0,
                                                        ErrorFormatter.format("受信データの解析に失敗しました。", response));
                                            }
                                        }

                                        // Transport errors carry no server code, so 0 is passed.
                                        @Override
                                        public void onError(String message) {
                                           ((CancelHolder) adapter.callback).listener.onError(0, message);
                                        }

                                        // Cancelling the request's progress is reported the same
                                        // way as the other cancels.
                                        @Override
                                        public void onCancel() {
                                            ((CancelHolder) adapter.callback).listener.onCancel();
                                        }
                                    });

                        } catch (InvalidKeyException e) {
                            ((CancelHolder) adapter.callback).fail(0, "キーが不正です。");
                        } catch (InvalidKeySpecException e) {
                            ((CancelHolder) adapter.callback).fail(0, "キースペックが不正です。");
                        } catch (NoSuchPaddingException e) {
                            ((CancelHolder) adapter.callback).fail(0, "パディングが見つかりません。");
                        } catch (BadPaddingException e) {
                            ((CancelHolder) adapter.callback).fail(0, "パディングが不正です。");
                        } catch (IllegalBlockSizeException e) {
                            ((CancelHolder) adapter.callback).fail(0, "ブロックサイズが不正です。");
                        } catch (NoSuchAlgorithmException e) {
                            ((CancelHolder) adapter.callback).fail(0, "アルゴリズムが見つかりません。");
                        } catch (UnsupportedEncodingException e) {
                            ((CancelHolder) adapter.callback).fail(0, "サポートされていないエンコーディング形式です。");
                        } catch (MalformedURLException e) {
                            ((CancelHolder) adapter.callback).fail(0, "URL が不正です。");
                        } catch (ProtocolException e) {
                            ((CancelHolder) adapter.callback).fail(0, "非対応のプロトコルです。");
                        } catch (IOException e) {
                            ((CancelHolder) adapter.callback).fail(0, "IO エラーです。" + e.toString());
                        } finally {
                            // Runs as soon as onNonce returns, on the success path and after every
                            // caught exception.
                            if (conn != null) conn.disconnect();
                        }
                    }
                });
    }

    /**
     * Cancelling the confirm dialog ends the flow before any nonce is fetched.
     */
    @Override
    public void onCancel() {
        ((CancelHolder) adapter.callback).listener.onCancel();
    }
}
