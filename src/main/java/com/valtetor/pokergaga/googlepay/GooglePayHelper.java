/*
 * Bridges JavaScript in a WebView to Google Play Billing for one-time (INAPP) products. The page
 * calls querySkuDetailsAsync, launchBillingFlow and queryNotSpending, each carrying a callback
 * descriptor string, and gets result maps back through NativeCallJs.nativeCallbackV2. Purchase
 * results arrive in onPurchasesUpdated, which reports them, consumes them and saves them in
 * GooglePaySharePreferences. When a consume completes, the cached SkuDetails are used to log
 * revenue to AppsFlyer. Calls that need the billing service go through executeServiceRequest,
 * which reconnects when the connection flag is false.
 */
package com.valtetor.pokergaga.googlepay;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.valtetor.pokergaga.util.BridgeUtil;
import com.valtetor.pokergaga.util.NativeCallJs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class GooglePayHelper implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    /**
     * Set true only by a successful setup and cleared on disconnect; executeServiceRequest reads
     * it to choose between running work now and reconnecting first.
     */
    private boolean mIsServiceConnected = false;
    public Activity mActivity = null;
    /**
     * Holds the callback descriptor of the latest querySkuDetailsAsync or launchBillingFlow call.
     * Purchase results and setup failures reply to it, so a newer call redirects where pending
     * results go.
     */
    public String parameters = null; //支付回调

    /**
     * Keyed by SKU id and filled by querySkuDetailsAsync and launchBillingFlow. onConsumeResponse
     * needs an entry here to log revenue, so SKUs never queried or launched through this instance
     * are consumed but not logged.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();

    public GooglePayHelper(Activity activity, String parm) {
        mActivity = activity;
        // Registering this object as the listener is what routes the results of launchBillingFlow
        // into onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        parameters = parm;
        // Connects at once with an empty success action, so a setup failure here is reported to
        // parm.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Connection is asynchronous: executeOnSuccess runs only after an OK setup. On failure it
     * never runs, and the error goes to whatever descriptor parameters holds at that moment.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i("onBillingSetupFinished", "getResponseCode: " + billingResult.getResponseCode());

                // Only OK marks the service usable; every other code takes the error branch.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    if(parameters != null){
                        Map<String, Object> errMap = new HashMap<String, Object>();
                        errMap.put("errorCode", billingResult.getResponseCode());
                        errMap.put("errMsg", "onBillingSetupFinished failed");
                        NativeCallJs.nativeCallbackV2(parameters, errMap);
                        // Clearing the descriptor means one setup failure produces at most one
                        // error callback until a new descriptor is stored.
                        parameters = null;
                    }
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect instead of
                // calling a disconnected client.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * If the service is not connected, the runnable becomes the success action of a new
     * connection, so it is dropped if that setup fails.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    // 查询商品详情
    @JavascriptInterface
    public void querySkuDetailsAsync(final String param) {
        // Expects JSON such as {"skuId":"coin_100"}. A missing skuId becomes "", which matches no
        // product.
        Log.i("querySkuDetailsAsync", "call: " + param);
        // Stored before the query so a setup failure during reconnection reaches this caller.
        parameters = param;
        Map parmMap = JSON.parseObject(param, Map.class);

        final String skuId = parmMap.get("skuId") == null ? "" : parmMap.get("skuId").toString();

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                List<String> skuList = new ArrayList<>();
                skuList.add(skuId);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                Log.i("querySkuDetailsAsync", "start query: " + param);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        Log.i("querySkuDetailsAsync", "onSkuDetailsResponse code: " + billingResult.getResponseCode());
                        // For an OK result, only entries whose SKU equals skuId are reported. If
                        // none matches, the page gets no reply at all.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {

                                String sku = skuDetails.getSku();

                                if (skuId.equals(sku)) {
                                    // The reply is the product's original Play JSON parsed into a
                                    // map.
                                    NativeCallJs.nativeCallbackV2(param, JSON.parseObject(skuDetails.getOriginalJson(),Map.class));

                                    // Cached so that a later consume of this SKU can log its price
                                    // and currency.
                                    skuDetailsMap.put(skuId, skuDetails);
                                }
                            }
                        } else {
                            Map<String, Object> errMap = new HashMap<String, Object>();
                            errMap.put("errorCode", billingResult.getResponseCode());
                            NativeCallJs.nativeCallbackV2(param, errMap);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        // The map is reused across the loop; signature and original are overwritten for each
        // purchase before its callback is sent.
        Map<String, Object> callbackMap = new HashMap<String, Object>();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            for (final Purchase purchase : list) {
                callbackMap.put("signature", purchase.getSignature());
                callbackMap.put("original", NativeCallJs.compressOriginJSON(purchase.getOriginalJson()));
                // Every purchase in the list is reported to the same stored descriptor.
                NativeCallJs.nativeCallbackV2(parameters, callbackMap);
                // Consuming lets the one-time product be bought again; the completion feeds
                // revenue logging.
                consumeAsync(purchase.getPurchaseToken(), purchase.getDeveloperPayload(), new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(final BillingResult billingResult, String outToken) {
                        GooglePayHelper.this.onConsumeResponse(billingResult, outToken, purchase);
                    }
                });
                // Kept as an unverified order keyed by signature, with the same compressed JSON
                // that was sent to the page.
                GooglePaySharePreferences.getInstance().saveOrder(purchase.getSignature(), NativeCallJs.compressOriginJSON(purchase.getOriginalJson()));
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            callbackMap.put("errorCode", billingResult.getResponseCode());
            NativeCallJs.nativeCallbackV2(parameters, callbackMap);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An earlier purchase is still unconsumed, so queryNotSpending reports it and consumes
            // it instead of returning an error.
            queryNotSpending(parameters);
        } else {
            // Handle any other error code.
            callbackMap.put("errorCode", billingResult.getResponseCode());
            NativeCallJs.nativeCallbackV2(parameters, callbackMap);
        }
    }


    @JavascriptInterface
    public void launchBillingFlow(final String parameters) {
        // The parameter shadows the field, so this stores the descriptor that onPurchasesUpdated
        // will later reply to.
        this.parameters = parameters;

        Map parmMap = JSON.parseObject(this.parameters, Map.class);
        // skuDetails must be the raw SkuDetails JSON string accepted by the SkuDetails
        // constructor.
        String skuDetailsStr = parmMap.get("skuDetails") == null ? null : parmMap.get("skuDetails").toString();

        SkuDetails skuDetails = null;
        try {
            skuDetails = new SkuDetails(skuDetailsStr);
            // Caching by the parsed SKU lets revenue logging work even without a prior
            // querySkuDetailsAsync.
            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The outcome is not returned here; it arrives asynchronously in onPurchasesUpdated.
        billingClient.launchBillingFlow(mActivity, flowParams);
    }

    //对商品进行消耗
    public void consumeAsync(final String purchaseToken, final String developerPayload, final ConsumeResponseListener onConsumeListener) {
        // Goes through executeServiceRequest, so a consume issued while disconnected waits for a
        // successful reconnect.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                billingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }

    /**
     * Replies to parm directly and leaves the parameters field unchanged.
     */
    @JavascriptInterface
    public void queryNotSpending(final String parm) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the purchases the client already knows about and returns them
                    // synchronously, with no network listener.
                    Purchase.PurchasesResult queryResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (queryResult.getPurchasesList() != null && queryResult.getPurchasesList().size() > 0) {
                        for (int i = 0; i < queryResult.getPurchasesList().size(); i++) {
                            final Purchase purchase = queryResult.getPurchasesList().get(i);

                            // Only PURCHASED entries are handled; pending purchases are skipped.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                consumeAsync(purchase.getPurchaseToken(), purchase.getDeveloperPayload(), new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(final BillingResult billingResult, String outToken) {
                                        GooglePayHelper.this.onConsumeResponse(billingResult, outToken, purchase);
                                    }
                                });
                                Map<String, Object> callbackMap = new HashMap<String, Object>();
                                callbackMap.put("signature", purchase.getSignature());
                                callbackMap.put("original", NativeCallJs.compressOriginJSON(purchase.getOriginalJson()));
                                NativeCallJs.nativeCallbackV2(parm, callbackMap);
                                GooglePaySharePreferences.getInstance().saveOrder(purchase.getSignature(),NativeCallJs.compressOriginJSON(purchase.getOriginalJson()));
                                // Stops after the first purchased item, so each call reports and
                                // consumes at most one purchase. With two owned items, the second
                                // needs another call.
                                break;
                            }

                        }
                    }
                } catch (Exception e) {
                    // Any failure is only logged, and the page receives no callback.
                    Log.e("queryNotSpending", e.toString());
                }
            }
        });
    }

    /**
     * Receives the consume result from both consume paths; the purchase is captured so its SKU can
     * be looked up.
     */
    private void onConsumeResponse(final BillingResult billingResult, String outToken, final Purchase purchase) {

        // purchase.getSku() 后台 iap productId
        // skuDetailsMap.get() google play 商品详情
        final SkuDetails skuDetails = skuDetailsMap.get(purchase.getSku());
        if (skuDetails == null) {
            // No cached details means there is no price or currency to report, so nothing is
            // logged.
            return;
        }

        // appFlyer 在 消耗之后
        logIAP(purchase, skuDetails);

    }

    private void logIAP(Purchase purchase, SkuDetails skuDetails) {

        // Returns at once unless BridgeUtil.getIsPrd() is true.
        if (!BridgeUtil.getIsPrd()){
            return;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_content_id", purchase.getSku());
        eventValue.put("af_content_type", "coin");
        eventValue.put("af_currency", skuDetails.getPriceCurrencyCode());
        // getPrice is the formatted display price string, currency symbol included, not a micros
        // number.
        eventValue.put("af_revenue", skuDetails.getPrice());
        eventValue.put("af_customer_user_id", BridgeUtil.getCurUserId());
        // Logged under the AppsFlyer purchase event name with the current user id from BridgeUtil.
        AppsFlyerLib.getInstance().logEvent(mActivity, "af_purchase", eventValue);

    }


}
