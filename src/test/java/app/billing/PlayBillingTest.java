/*
 * Drives the purchase flow end to end under Robolectric. Each test registers the billing service
 * binding, starts the engine host, and waits for the billing setup result. It then runs market
 * requests on the UI thread and reads back the arguments of the engine's answer call.
 * PurchaseManager keeps static state, so setUp clears billingResult; otherwise start would return
 * at once on an earlier test's result. A test that never calls bindStore sees every request answer
 * -1.
 */
package app.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.billingclient.api.b_2;
import com.android.vending.billing.PlayStoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.kinetic.market.KineticEngineHost;
import app.market.AcknowledgeItemRequest;
import app.market.CheckItemInHandRequest;
import app.market.GetItemInfoRequest;
import app.market.MarketRequest;
import app.market.PurchaseItemRequest;
import app.market.UseItemRequest;
import jp.co.talrovo.kn.lunaria.MainActivity;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {
    /**
     * The engine call names each request answers with; call() counts these to find the new answer.
     */
    private static final String ITEM_INFO = "JniGooglePlayFuncOnFinishOnGetItemInfo";
    private static final String PURCHASE = "JniGooglePlayFuncOnFinishOnPurchaseItem";
    private static final String OWNED = "JniGooglePlayFuncOnFinishOnCheckItemInHand";
    private static final String ACKNOWLEDGE = "JniGooglePlayFuncOnFinishOnAcknowledgeItem";
    private static final String USE = "JniGooglePlayFuncOnFinishOnUseItem";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so items and purchases in store never carry over
     * between tests.
     */
    private final PlayStoreService store = new PlayStoreService();
    private KineticEngineHost host;

    @Before
    public void setUp() {
        // A fresh process has no setup result yet.
        PurchaseManager.billingResult = null;
    }

    /** The system's part for the Play Store: its billing service resolves and binds to the stand-in. */
    private void bindStore() {
        // Registering a resolve entry for this action and package lets the package manager find a
        // service for the billing bind intent.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName component = new ComponentName("com.android.vending", PlayStoreService.class.getName());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding this explicit-component form of the intent connects to store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(component),
                component, store);
    }

    private MainActivity start() {
        // The engine is running when this returns, but billing setup is still under way, hence the
        // wait below.
        MainActivity activity = Host.startEngine();
        host = (KineticEngineHost) activity.controller.nativeBridge;
        // Waits for setup to end either way, so a test with no bound store still proceeds once
        // setup fails.
        Host.idleUntil(() -> PurchaseManager.billingResult != null);
        return activity;
    }

    /** Makes an engine call on the UI thread; returns the arguments of the engine's answer. */
    private Object[] call(MarketRequest request, String answer) {
        // Answers are appended to the list, so the count taken before the request is the index
        // where this request's answer will land. Earlier answers of the same name are skipped.
        int before = host.nativeInterface.calls(answer).size();
        // A MarketRequest is a Runnable; it runs on the activity's UI thread.
        host.activity.runOnUiThread(request);
        Host.idleUntil(() -> host.nativeInterface.calls(answer).size() > before);
        return host.nativeInterface.calls(answer).get(before);
    }

    @Test
    public void itemInfoListsTheCatalogueItems() throws Exception {
        store.addItem("gem", "宝石", "光る石", "¥120");
        bindStore();
        start();
        // sword is not in the catalogue. The request still answers 1 with an empty message, and
        // only gem is stored, so the item count is 1.
        assertArrayEquals(new Object[] {1, ""}, call(new GetItemInfoRequest(host, new String[] {"gem", "sword"}), ITEM_INFO));
        assertEquals(1, PurchaseManager.items.size());
        assertEquals("¥120", PurchaseManager.itemsById.get("gem").price);
    }

    @Test
    public void purchaseEndsUnpaid() throws Exception {
        store.addItem("gem", "宝石", "光る石", "¥120");
        bindStore();
        start();
        // The flow ends without payment: the code is -2, not the -1 that failures give, and the
        // store holds no purchase afterwards.
        assertArrayEquals(new Object[] {-2, ""}, call(new PurchaseItemRequest(host, "gem"), PURCHASE));
        assertTrue(store.purchases().isEmpty());
    }

    @Test
    public void ownedItemIsCheckedAcknowledgedAndUsed() throws Exception {
        // The second value of each check answer traces this item: 1 before acknowledgement, 2
        // after it, 0 once it is used.
        store.addPurchase("gem", "token-1", false);
        bindStore();
        MainActivity activity = start();
        SharedPreferences prefs = activity.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
        // Checking records the purchase under this key in VAMarketPref, and using the item removes
        // it.
        String key = PurchaseManager.purchaseKey(activity, "gem");
        assertArrayEquals(new Object[] {1, 1, ""}, call(new CheckItemInHandRequest(host, "gem"), OWNED));
        assertTrue(prefs.contains(key));
        assertArrayEquals(new Object[] {1, ""}, call(new AcknowledgeItemRequest(host, "gem"), ACKNOWLEDGE));
        assertArrayEquals(new Object[] {1, 2, ""}, call(new CheckItemInHandRequest(host, "gem"), OWNED));
        assertArrayEquals(new Object[] {1, ""}, call(new UseItemRequest(host, "gem"), USE));
        assertFalse(prefs.contains(key));
        assertArrayEquals(new Object[] {1, 0, ""}, call(new CheckItemInHandRequest(host, "gem"), OWNED));
    }

    @Test
    public void withoutStoreEachCallEndsInItsError() {
        start();
        Object[] info = call(new GetItemInfoRequest(host, new String[] {"gem"}), ITEM_INFO);
        // Setup failed with no store, so item info answers -1 with a message that ends in
        // errno=-1.
        assertArrayEquals(new Object[] {-1, "アイテム情報の取得に失敗しました。\nerrno=-1"}, info);
        assertEquals(-1, call(new PurchaseItemRequest(host, "gem"), PURCHASE)[0]);
        assertEquals(-1, call(new CheckItemInHandRequest(host, "gem"), OWNED)[0]);
        assertEquals(-1, call(new AcknowledgeItemRequest(host, "gem"), ACKNOWLEDGE)[0]);
        assertEquals(-1, call(new UseItemRequest(host, "gem"), USE)[0]);
    }

    @Test
    public void onDestroyEndsTheConnection() {
        bindStore();
        start();
        b_2 client = (b_2) PurchaseManager.billingClient;
        y0.q_2 connection = client.g;
        // Destroying the activity must tear billing down. The checks below expect the connection
        // object read from the client to be unbound and the receiver read from it to be
        // unregistered. They also expect the client's a field to read 3 and PurchaseManager to
        // drop its client.
        Host.started.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver == client.d.b));
        assertEquals(3, client.a);
        assertNull(PurchaseManager.billingClient);
    }
}
