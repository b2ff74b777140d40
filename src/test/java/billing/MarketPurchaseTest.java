/*
 * Tests the purchase and item-info flows against a local BillingApiServer that signs with an RSA
 * key pair made fresh for each test. setUp points AppConfig.BILLING_API_URL at that server, starts
 * the engine through Host, and takes the PurchaseHelper from the engine's native bridge. The test
 * class is itself the PurchaseListener and ItemListener: each callback writes one string into
 * result. await runs the main looper until result is set, so a test sets result back to null
 * before each new request. Dialog buttons are found through the purchase dialog fragment, and
 * purchase() builds the request chain directly with the test's public key.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.kinetic.market.AppConfig;
import app.kinetic.market.CancelHolder;
import app.kinetic.market.CancelHolderList;
import app.kinetic.market.ItemListener;
import app.kinetic.market.KineticEngineHost;
import app.kinetic.market.PurchaseHelper;
import app.kinetic.market.PurchaseListener;
import common.CryptoUtil;
import jp.co.talrovo.kn.lunaria.MainActivity;
import server.BillingApiServer;
import testsupport.Host;
import testsupport.RealManagedDialogs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealManagedDialogs.class)
public class MarketPurchaseTest implements PurchaseListener, ItemListener {
    private BillingApiServer server;
    private String publicKey;
    private Activity activity;
    private PurchaseHelper helper;
    private String result;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The private half goes to the server and the public half, as one unwrapped Base64 string,
        // to the requests purchase() builds, so both ends share one fresh key pair.
        publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        server = new BillingApiServer(pair.getPrivate());
        // The item costs 100, which the point tests count against: 150 points less 100 leaves 50.
        server.addItem("gem", "宝石", "光る石", 100);
        // Set before the engine starts so that every billing call in the test reaches this server.
        AppConfig.BILLING_API_URL = server.baseUrl();
        MainActivity app = Host.startEngine();
        activity = app;
        helper = ((KineticEngineHost) app.controller.nativeBridge).purchaseHelper;
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next test's setUp starts its own.
        server.stop();
    }

    @Override
    public void onSuccess() {
        result = "success";
    }

    @Override
    public void onResponse(int count, String data) {
        result = count + " " + data;
    }

    @Override
    public void onError(int code, String message) {
        result = code + " " + message;
    }

    @Override
    public void onCancel() {
        result = "cancel";
    }

    @Test
    public void helperCallsEndInTheHiddenKeysErrorOrTheSavedState() throws Exception {
        // Going through PurchaseHelper rather than purchase(), both requests end in onError with
        // code 0 and the same message.
        helper.requestPurchase(activity, "gem", false, this);
        assertEquals("0 キースペックが不正です。", await());
        // Without clearing, await would at once return the previous answer.
        result = null;
        helper.requestItemInfo(activity, "gem", false, this);
        assertEquals("0 キースペックが不正です。", await());

        helper.savePurchaseState(activity, "gem");
        // The stored entry's key is the hash of "nullgem" joined to the device string, and its
        // value is the hash of that same text with "_True" added, in the VAMarketPref preferences.
        String device = CryptoUtil.getDeviceKey(activity) + "apurichankeyKineticAnigema_Old_PurchaseItem";
        assertEquals(CryptoUtil.hash("nullgem" + device + "_True"), activity.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE)
                .getString(CryptoUtil.hash("nullgem" + device), null));
    }

    @Test
    public void purchaseWithPointsSucceedsIsListedAndThenOwned() throws Exception {
        server.addPoints(150);
        purchase(false);
        // The confirmation shows the item's name and price; its positive button sends the
        // purchase.
        assertEquals("宝石（￥100）を購入しますか？", click(DialogInterface.BUTTON_POSITIVE));
        assertEquals("success", await());
        assertEquals(50, server.points());
        // This holds only because initToken gives the same token on every call for this activity.
        assertEquals(InAppBillingApi.initToken(activity), server.lastToken);

        result = null;
        // The purchase list needs a nonce first, so fetchPurchases runs inside the nonce callback;
        // nonce errors reach the test as code -1.
        InAppBillingApi.fetchNonce(activity, "", false, InAppBillingApi.initToken(activity), new InAppBillingApi.NonceCallback() {
            @Override
            public void onNonce(String nonce) {
                InAppBillingApi.fetchPurchases(activity, "", false, null, InAppBillingApi.initToken(activity), nonce,
                        publicKey, new ArrayList<String>(), new CancelHolderList(MarketPurchaseTest.this));
            }

            @Override
            public void onError(String message) {
                MarketPurchaseTest.this.onError(-1, message);
            }

            @Override
            public void onCancel() {
                MarketPurchaseTest.this.onCancel();
            }
        });
        // The answer is a count of 1 and a JSON array of JSON strings, so the item id shows up
        // with escaped quotes; await() as the message also waits for the answer.
        assertTrue(await(), result.startsWith("1 [\"{") && result.contains("\\\"in_app_item_id\\\":\\\"gem\\\""));

        result = null;
        // Points are topped up, so the 403 comes from ownership and not from a lack of points.
        server.addPoints(100);
        purchase(false);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("403 既に所持しているアイテムです。", await());
    }

    @Test
    public void purchaseWithoutPointsOffersTheChargePage() {
        purchase(false);
        click(DialogInterface.BUTTON_POSITIVE);
        // The first click buys, and with 0 points the next dialog asks to charge; its positive
        // button opens the charge page and ends the purchase as a cancel.
        assertEquals("ポイントが足りません！チャージを行いますか？", click(DialogInterface.BUTTON_POSITIVE));
        assertEquals("cancel", await());
        assertEquals(server.baseUrl() + "/charge", shadowOf(activity).getNextStartedActivity().getDataString());
        // A purchase that never went through spends no points.
        assertEquals(0, server.points());
    }

    @Test
    public void malformedItemInfoEndsInParseError() {
        // A body that isn't JSON ends with code 0, and the raw body follows the message after a
        // newline.
        server.answerRaw("/in_app_items", "<html>busy</html>");
        purchase(false);
        assertEquals("0 受信データの解析に失敗しました。\n<html>busy</html>", await());
    }

    @Test
    public void progressCancelEndsInListenerCancel() {
        helper.requestPurchase(activity, "gem", true, this);
        // With progress true the request shows CryptoUtil.progressDialog, whose negative button
        // cancels the request.
        CryptoUtil.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("cancel", await());
        result = null;
        helper.requestItemInfo(activity, "gem", true, this);
        CryptoUtil.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("cancel", await());
    }

    /** Starts a purchase with the test's key, joined as PurchaseHelper joins the request classes. */
    private void purchase(boolean progress) {
        String token = InAppBillingApi.initToken(activity);
        // The adapter gets the same token the nonce request uses; the request calls it once the
        // item info is in.
        PurchaseCallbackAdapter adapter = new PurchaseCallbackAdapter(publicKey, activity, progress, token, null, "gem", new CancelHolder(this));
        InAppBillingApi.fetchNonce(activity, "アイテム情報を取得中…。", progress, token,
                new PurchaseItemRequest(publicKey, activity, "gem", token, progress, adapter));
    }

    /** Waits for the purchase dialog, clicks a button and answers the dialog's message. */
    private String click(int button) {
        // The dialog is created asynchronously, so this waits until the fragment's dialog exists
        // and shows.
        Host.idleUntil(() -> dialog() != null && dialog().isShowing());
        AlertDialog alert = dialog();
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(button).performClick();
        // Runs the work the click posted, so the next dialog or answer can appear.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private AlertDialog dialog() {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("purchase_item()");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private String await() {
        // idleUntil fails after 10 s, so a flow that never answers fails rather than hangs.
        Host.idleUntil(() -> result != null);
        return result;
    }
}
