// Stand-in for the Google Play billing client: an in-memory store that answers unpaid unless a test makes a purchase paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    /**
     * Only five of the Play library's response codes; it also defines others such as
     * SERVICE_DISCONNECTED, BILLING_UNAVAILABLE, DEVELOPER_ERROR and ERROR.
     */
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextPurchasePaid;
    private static boolean serviceUnavailable;
    private static int orderCount;

    /** Test hook: the store sells this in-app product at this price. */
    public static synchronized void addProduct(String sku, String price) {
        products.put(sku, new SkuDetails(sku, price, SkuType.INAPP));
    }

    /** Test hook: the next billing flow is paid instead of cancelled. */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    /** Test hook: the store service is down (product queries fail) or back up. */
    public static synchronized void setServiceUnavailable(boolean unavailable) {
        serviceUnavailable = unavailable;
    }

    /** Test hook: the user owns an unconsumed purchase of sku, bought at purchaseTime. */
    public static synchronized Purchase addOwnedPurchase(String sku, String developerPayload, long purchaseTime) {
        Purchase purchase = newPurchase(sku, developerPayload, purchaseTime);
        owned.add(purchase);
        return purchase;
    }

    /** Test hook: empties the store (products, owned purchases, paid switch). */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        nextPurchasePaid = false;
        serviceUnavailable = false;
    }

    private static Purchase newPurchase(String sku, String developerPayload, long purchaseTime) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + (++orderCount));
            json.put("productId", sku);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("developerPayload", developerPayload);
            json.put("acknowledged", false);
            String originalJson = json.toString();
            // The signature is a Base64 SHA-256 digest of the JSON, not the RSA signature Google
            // Play makes with the app's key, so checking it against that public key fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes("UTF-8"));
            return new Purchase(originalJson, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no checks, while the Play library's build throws IllegalArgumentException
         * when no listener is set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Setup always succeeds here; the Play library can report failure codes such as
     * BILLING_UNAVAILABLE.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Always OK here, even for SUBSCRIPTIONS; the Play library answers FEATURE_NOT_SUPPORTED where
     * a feature is missing.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * The connection state is ignored here and in queryPurchases and consumeAsync, while the Play
     * library answers SERVICE_DISCONNECTED when the client is not connected.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        final BillingResult result;
        synchronized (BillingClient.class) {
            result = serviceUnavailable ? new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "Service unavailable.")
                    : new BillingResult(BillingResponseCode.OK, "");
            for (String sku : params.skus) {
                SkuDetails product = products.get(sku);
                if (product != null && product.getType().equals(params.type)) {
                    details.add(product);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result, details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        final BillingResult result;
        final List<Purchase> bought;
        synchronized (BillingClient.class) {
            if (find(sku) != null) {
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                bought = null;
            } else if (!nextPurchasePaid) {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled.");
                bought = null;
            } else {
                nextPurchasePaid = false;
                Purchase purchase = newPurchase(sku, "", System.currentTimeMillis());
                owned.add(purchase);
                result = new BillingResult(BillingResponseCode.OK, "");
                bought = new ArrayList<>();
                bought.add(purchase);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static Purchase find(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                SkuDetails product = products.get(purchase.getSku());
                String type = product != null ? product.getType() : SkuType.INAPP;
                if (type.equals(skuType)) {
                    list.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        boolean removed = false;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    removed = owned.remove(purchase);
                    break;
                }
            }
        }
        final BillingResult result = removed ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }
}
