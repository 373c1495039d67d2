/*
 * Drives GooglePayHelper through the object registered as "GooglePay" on a freshly built
 * MainActivity, as the game's JS would, against the BillingClient stub's in-memory store and
 * catalog. Each answer is read back as the last script the WebView evaluated, after draining the
 * main looper. Stub flags that affect billing setup must be set before start(), because building
 * the activity connects billing at once. Purchases owned before a test are seeded through own(),
 * and recovered ones are checked both in the callback and in the unverified-order store.
 */
package com.valtetor.pokergaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.valtetor.pokergaga.googlepay.GooglePayHelper;
import com.valtetor.pokergaga.googlepay.GooglePaySharePreferences;
import com.valtetor.pokergaga.util.BridgeUtil;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The billing jobs, called through the "GooglePay" interface on MainActivity's WebView as the game's JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {

    /**
     * A purchase request whose skuDetails carries only a productId, enough for the stub to match
     * the sku; it is used where the price does not matter.
     */
    private static final String COIN_100 = "{\"callback\":\"cb\",\"skuDetails\":{\"productId\":\"coin_100\"}}";

    /**
     * Both fields are set by start() and replaced in every test.
     */
    private WebView webView;
    private GooglePayHelper googlePay;

    @Before
    public void resetStore() {
        // The stub's store is static, so these flags and owned purchases would otherwise carry
        // over from one test to the next.
        BillingClient.buyerPays = false;
        BillingClient.setupFails = false;
        BillingClient.owned.clear();
    }

    private void start() {
        // MainActivity makes the WebView its whole content view, so it is the first child of
        // android.R.id.content; taking the interface from the shadow means tests call the same
        // helper object JS would.
        webView = (WebView) ((ViewGroup) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content)).getChildAt(0);
        googlePay = (GooglePayHelper) shadowOf(webView).getJavascriptInterface("GooglePay");
    }

    /** What JS got from the last call, as the JSON that the callback named `callback` received. */
    private JSONObject answer(String callback) {
        // NativeCallJs posts the script to the WebView rather than running it, so without idling
        // the looper the last evaluated script would still be the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // For callback "cb", a script such as cb({"a":1}) passes, and the substring drops the
        // leading "cb(" and the trailing ")" to leave the JSON.
        assertTrue(script, script.startsWith(callback + "(") && script.endsWith(")"));
        return JSON.parseObject(script.substring(callback.length() + 1, script.length() - 1));
    }

    /**
     * Seeds a purchase the buyer already holds, with token "token-<sku>" and signature
     * "signature-<sku>"; note the spaces after the commas in its JSON.
     */
    private Purchase own(String sku, int state) throws Exception {
        String json = "{\"orderId\":\"GPA.1\", \"productId\":\"" + sku + "\", \"purchaseState\":" + state + ", \"purchaseToken\":\"token-" + sku + "\"}";
        Purchase purchase = new Purchase(json, "signature-" + sku);
        BillingClient.owned.add(purchase);
        return purchase;
    }

    private void assertRecovered(JSONObject answer, Purchase purchase) {
        // The same fields as own() writes, but with no spaces, so equality shows the original
        // reaches JS and storage compacted, fields kept in their order.
        String original = "{\"orderId\":\"GPA.1\",\"productId\":\"coin_100\",\"purchaseState\":1,\"purchaseToken\":\"token-coin_100\"}";
        assertEquals(purchase.getSignature(), answer.getString("signature"));
        assertEquals(original, answer.getString("original"));
        assertEquals(original, GooglePaySharePreferences.getInstance().getUnverifiedOrder().get(purchase.getSignature()));
    }

    @Test
    public void productDetailsReachTheCallbackAndNoSkuIdGetsNone() {
        start();
        // A request without skuId must produce no callback at all, hence the null check rather
        // than an error answer.
        googlePay.querySkuDetailsAsync("{\"callback\":\"cb\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        googlePay.querySkuDetailsAsync("{\"callback\":\"cb\",\"skuId\":\"coin_500\"}");
        JSONObject details = answer("cb");
        assertEquals("coin_500", details.getString("productId"));
        // "$3.99" is the price catalog.json gives coin_500.
        assertEquals("$3.99", details.getString("price"));
    }

    @Test
    public void paidPurchaseIsReportedConsumedSavedAndLogged() {
        start();
        ((BridgeUtil) shadowOf(webView).getJavascriptInterface("BridgeUtil")).setCurUserId("user-42");
        googlePay.querySkuDetailsAsync("{\"callback\":\"details\",\"skuId\":\"coin_100\"}");
        // Buys with the exact details JSON the game received, as the game would.
        String request = "{\"callback\":\"cb\",\"skuDetails\":" + answer("details").toJSONString() + "}";
        googlePay.launchBillingFlow(request);
        // With buyerPays still false the stub answers USER_CANCELED, which must reach JS as
        // errorCode.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, answer("cb").getIntValue("errorCode"));

        BillingClient.buyerPays = true;
        googlePay.launchBillingFlow(request);
        JSONObject paid = answer("cb");
        assertEquals("coin_100", JSON.parseObject(paid.getString("original")).getString("productId"));
        // The store is empty again only if the new purchase was consumed.
        assertTrue(BillingClient.owned.isEmpty());
        assertEquals(paid.getString("original"), GooglePaySharePreferences.getInstance().getUnverifiedOrder().get(paid.getString("signature")));
        // The AppsFlyer stub logs the event name, a space, then the values map.
        String event = ShadowLog.getLogsForTag("AppsFlyer").get(0).msg;
        // The map's toString renders key=value pairs, so each contains check pins one value;
        // revenue is the price string, "$0.99", as given.
        assertTrue(event, event.startsWith("af_purchase ") && event.contains("af_content_id=coin_100")
                && event.contains("af_currency=USD") && event.contains("af_revenue=$0.99") && event.contains("af_customer_user_id=user-42"));
    }

    @Test
    public void debuggableBuildLogsNoPurchaseAndBadDetailsGiveAnError() {
        start();
        // BridgeUtil.getIsPrd reads the flags at call time, so setting them after start() still
        // makes this build count as debuggable.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        BillingClient.buyerPays = true;
        googlePay.launchBillingFlow(COIN_100);
        // The purchase is still answered with its signature; only the AppsFlyer event is dropped.
        assertTrue(answer("cb").containsKey("signature"));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").isEmpty());

        googlePay.launchBillingFlow("{\"callback\":\"cb\",\"skuDetails\":\"not json\"}");
        // Unparsable skuDetails must come back as the stub's DEVELOPER_ERROR code.
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, answer("cb").getIntValue("errorCode"));
    }

    @Test
    public void buyingAnOwnedItemRecoversIt() throws Exception {
        start();
        Purchase owned = own("coin_100", Purchase.PurchaseState.PURCHASED);
        // The stub refuses an already owned sku with ITEM_ALREADY_OWNED; the test expects the
        // helper to hand back the held purchase instead and consume it.
        googlePay.launchBillingFlow(COIN_100);
        assertRecovered(answer("cb"), owned);
        assertTrue(BillingClient.owned.isEmpty());
    }

    @Test
    public void recoveryOnDemandSkipsPendingPurchases() throws Exception {
        start();
        Purchase pending = own("coin_500", Purchase.PurchaseState.PENDING);
        Purchase owned = own("coin_100", Purchase.PurchaseState.PURCHASED);
        googlePay.queryNotSpending("{\"callback\":\"recovered\"}");
        assertRecovered(answer("recovered"), owned);
        // The pending purchase must stay owned while the purchased one is consumed.
        assertEquals(Collections.singletonList(pending), BillingClient.owned);
    }

    @Test
    public void failedSetupIsReportedAndTheNextRequestReconnects() {
        // Set before start() because the helper connects while the activity is built.
        BillingClient.setupFails = true;
        start();
        googlePay.querySkuDetailsAsync("{\"callback\":\"cb\",\"skuId\":\"coin_100\"}");
        JSONObject failed = answer("cb");
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, failed.getIntValue("errorCode"));
        assertEquals("onBillingSetupFinished failed", failed.getString("errMsg"));

        BillingClient.setupFails = false;
        // No new start(): the same helper must reconnect on its own now that setup succeeds.
        googlePay.querySkuDetailsAsync("{\"callback\":\"cb\",\"skuId\":\"coin_100\"}");
        assertEquals("coin_100", answer("cb").getString("productId"));
    }

    @Test
    public void removedOrderLeavesTheStore() {
        start();
        GooglePaySharePreferences orders = GooglePaySharePreferences.getInstance();
        // Orders are keyed by signature, which removeOrder takes.
        orders.saveOrder("signature-1", "{}");
        assertEquals("{}", orders.getUnverifiedOrder().get("signature-1"));
        orders.removeOrder("signature-1");
        assertFalse(orders.getUnverifiedOrder().containsKey("signature-1"));
    }
}
