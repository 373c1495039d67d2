/*
 * Stand-in for Google Play Billing's BillingClient (the billing library, which no registry here
 * serves): the members GooglePayHelper calls, over a small store whose catalog is catalog.json
 * beside this file. The buyer does not pay, and setup does not fail, unless a test's own call sets
 * buyerPays or setupFails; a test may also own purchases to start from. Answers on the calling thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

public class BillingClient {

    public static boolean buyerPays = false;
    public static boolean setupFails = false;
    /** Purchases the buyer owns until they are consumed. */
    public static final List<Purchase> owned = new ArrayList<>();
    private static int orders = 0;

    /** The library's documented response codes. */
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The Context is ignored; the library keeps it to bind to the Play Store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The library reports setup later, once its service connects; here the answer comes inside
     * this call.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(setupFails ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        try {
            JSONArray catalog = new JSONArray(new Scanner(BillingClient.class.getResourceAsStream("catalog.json"), "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < catalog.length(); i++) {
                SkuDetails skuDetails = new SkuDetails(catalog.getJSONObject(i).toString());
                if (params.skus.contains(skuDetails.getSku())) {
                    found.add(skuDetails);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * Returns nothing and shows no purchase screen, unlike the library, which returns a
     * BillingResult.
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.DEVELOPER_ERROR), null);
            return;
        }
        String sku = params.skuDetails.getSku();
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                return;
            }
        }
        if (!buyerPays) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return;
        }
        Purchase purchase;
        try {
            orders++;
            String json = new JSONObject().put("orderId", "GPA.STAND-IN-" + orders).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString()).toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            purchase = new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        owned.add(purchase);
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                owned.remove(purchase);
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
                return;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    /**
     * The type is ignored and the result carries no response code, unlike the library's
     * PurchasesResult.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }
}
