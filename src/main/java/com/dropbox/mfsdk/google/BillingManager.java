/*
 * Runs Google Play purchases through one shared billing client and settles each returned purchase
 * with the game server before consuming it. purchaseItem stores the caller's extra data in default
 * shared preferences under the product id, looks the id up as a one-time product and then as a
 * subscription, and launches the purchase flow. Purchases that arrive from the flow or from a
 * purchase query are recorded, then those bought within two days go to AccountApi.dealPay and
 * older ones to a pay-log upload; either path may end in consumePurchase, which clears the stored
 * extra data. Launches, detail lookups, consumes and purchase queries go through runWhenReady,
 * which reconnects while the connected flag is false, and outcomes reach the single
 * BillingCallback given to setListener.
 */
package com.dropbox.mfsdk.google;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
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
import com.dropbox.mfsdk.AccountApi;
import com.dropbox.mfsdk.SdkConfig;
import com.dropbox.mfsdk.analytics.AccountManager;
import com.dropbox.mfsdk.net.ApiResponse;
import com.dropbox.mfsdk.callback.StringCallback;
import com.dropbox.mfsdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The billing client is built with this object as its purchase listener, so every purchase flow
 * result comes back through onPurchasesUpdated below.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    /**
     * Assigned only by getOrCreateInstance; a manager made with the public constructor does not
     * become the shared instance, and getInstance returns null until getOrCreateInstance has run.
     */
    private static BillingManager instance;

    // Billing client, connection, cached data
    private BillingClient billingClient;

    /**
     * Purchases seen by this manager, in arrival order; a successful purchase query clears it
     * before refilling, and handlePurchase adds a purchase only if an equal one is not already
     * present.
     */
    private final List<Purchase> purchases = new ArrayList<>();

    // Listener to the updates that happen when purchases list was updated or consumed
    public interface BillingCallback {

        /**
         * Listener to the updates that happen when purchases list was updated or consumed
         */
        void onPurchasesUpdated(List<Purchase> purchases);

        /**
         * Called once the first connection made by the constructor succeeds, before the initial
         * purchase query.
         */
        void onBillingClientSetupFinished();

        /**
         * code is the billing response code, or 5 when the product id is found neither as a
         * one-time product nor as a subscription.
         */
        void onError(int code, String message);

        /**
         * BillingManager calls this only after a consume returns OK, passing that response code.
         */
        void onConsumeFinished(String token, int result);

    }
    private BillingCallback listener;
    /**
     * The listener must be set before setup finishes, because the setup task calls it directly;
     * the task then queries owned purchases so that any left from earlier sessions are delivered
     * and consumed.
     */
    public BillingManager(Activity activity){
        Logger.info("BillingManager", "Creating Billing client.");
        this.activity = activity;
        billingClient = BillingClient.newBuilder(this.activity).setListener(this).enablePendingPurchases().build();
        Logger.info("BillingManager", "Starting setup.");
        connectAndRun(new Runnable() {
            @Override
            public void run() {
                listener.onBillingClientSetupFinished();
                Logger.info("BillingManager","Setup successful. Querying inventory.");
                queryPurchases();
            }
        });

    }

    /**
     *
     * Use me as a singletons
     * @param activity input activity into the manager
     * @return manager
     */
    public static BillingManager getOrCreateInstance(Activity activity) {
        // Lazy creation: only the activity passed on the first call is kept, and later arguments
        // are ignored.
        if (instance == null) {
            instance = new BillingManager(activity);
        }

        return instance;
    }

    public static BillingManager getInstance() {
        return instance;
    }

    /**
     * Handle updated purchases
     * @param result Billing Result
     * @param purchases the purchase list
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
        // Each new purchase is handled, then the whole accumulated list is reported, not only the
        // purchases in this update.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            listener.onPurchasesUpdated(this.purchases);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A user cancel is still reported to the listener as an error, carrying the cancel
            // response code.
            listener.onError(result.getResponseCode(), result.getDebugMessage());
            Logger.debug("BillingManager","onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if(result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // For an item already owned, the purchases are queried again so the owned purchase
            // goes through the normal delivery and consume path.
            queryPurchases();
        } else {
            Logger.debug("BillingManager","onPurchasesUpdated() got unknown responseCode: " + result.getResponseCode());
            listener.onError(result.getResponseCode(), result.getDebugMessage());
        }
    }

    public BillingManager setListener(BillingCallback listener) {
        this.listener = listener;
        // Returns the shared instance rather than this, which lets GPBridgeActivity chain
        // purchaseItem onto the result.
        return instance;
    }

    public void purchaseItem(String sku, String extraData) {
        // Saved before the lookup so deliverPurchase can fall back to it when the purchase itself
        // has no developer payload.
        savePreference(sku, extraData);
        final List<String> skus = new ArrayList<>();
        skus.add(sku);
        // One-time products are tried first; a non-OK response or an empty list falls through to
        // the subscription lookup, and failing both gives onError(5, ...).
        querySkuDetails(BillingClient.SkuType.INAPP, skus, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK && !skuDetailsList.isEmpty()) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        startPurchaseFlow(skuDetails, skuDetails.getType());
                    }
                } else {
                    querySkuDetails(BillingClient.SkuType.SUBS, skus, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK && !skuDetailsList.isEmpty()) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    startPurchaseFlow(skuDetails, skuDetails.getType());
                                }
                            }else{
                                listener.onError(5,"item dose not exist");
                            }
                        }
                    });
                }
            }
        });
    }

    public void startPurchaseFlow(SkuDetails skuDetails, String itemType) {
        launchBillingFlow(skuDetails, null, itemType);
    }

    /**
     * Start a purchase flow
     */

    public void launchBillingFlow(final SkuDetails skuDetails, final ArrayList<String> oldSkus, final String itemType) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                Logger.info("BillingManager","Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                // Launch the billing flow
                billingClient.launchBillingFlow(activity, purchaseParams);
            }
        });


    }

    /**
     * True after a setup that returned OK, false after the service disconnects; runWhenReady reads
     * it to decide whether to reconnect.
     */
    private boolean connected;

    private final Activity activity;

    public void destroy() {
        Logger.info("BillingManager","Destroying the manager.");
        // The connection is ended and the client dropped only when the client is ready; otherwise
        // the client is left as it is.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public void querySkuDetails(final String itemType, final List<String> skuList, final SkuDetailsResponseListener callback) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                // The result and list are handed to the caller's listener unchanged.
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> details) {
                        callback.onSkuDetailsResponse(billingResult, details);
                    }
                });
            }
        });
    }


    /**
     * Tokens whose consume returned OK; created on the first consumePurchase call.
     */
    private Set<String> consumedTokens;

    /**
     * Consume the purchase
     * @param consumeParams ConsumeParams
     * @param sku key of the stored extra data, cleared once consumed
     */
    public void consumePurchase(final ConsumeParams consumeParams, final String sku) {
        // On the first call the set is empty, so only later calls can skip a token that was
        // already consumed.
        if(consumedTokens == null){
            consumedTokens = new HashSet<>();
        } else if(consumedTokens.contains(consumeParams.getPurchaseToken())){
            Logger.debug("BillingManager","ConsumeAsync : Token was already scheduled to be consumed - skipping...");
            return;
        }
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                // Only an OK consume records the token, blanks the stored extra data for the
                // product id and notifies the listener; other response codes produce no callback.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    consumedTokens.add(consumeParams.getPurchaseToken());
                    savePreference(sku, "");
                    listener.onConsumeFinished(purchaseToken, result.getResponseCode());
                }
            }
        };
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });

    }

    /**
     * Every purchase is processed, including one that is already in the list.
     */
    private void handlePurchase(Purchase purchase) {
        Logger.info("BillingManager","HandlePurchase : Got a purchase: " + purchase);
        if(!purchases.contains(purchase)) {
            purchases.add(purchase);
        }
        processPurchase(purchase);
    }

    /**
     * Holds -1 until the first setup result, then the latest setup response code.
     */
    private int setupResponseCode = -1;

    /**
     * process purchase to server
     * @param purchase input
     */
    private void processPurchase(Purchase purchase) {
        // Any other state, such as pending, restarts purchaseItem with the same product id and the
        // purchase's developer payload as extra data.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The window is 2*24*60*60*1000 = 172,800,000 ms: a purchase made 30 hours ago
            // (108,000,000 ms) is delivered, one made 50 hours ago (180,000,000 ms) only has its
            // log uploaded.
            if (purchase.getPurchaseTime() + 2 * 24 * 60 * 60 * 1000 > new Date().getTime()) {
                Logger.debug("BillingManager","chaseTime: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(purchase.getPurchaseTime())));
                Logger.debug("BillingManager","Start deal pay success");
                deliverPurchase(purchase);
            } else {
                Logger.debug("BillingManager","Start upload log");
                uploadPurchaseLog(purchase, "GPNotify Time out");
            }
        } else {
            purchaseItem(purchase.getSku(), purchase.getDeveloperPayload());
        }
    }

    /**
     * Deliver the purchase
     * @param purchase Purchase
     */
    private void deliverPurchase(final Purchase purchase) {
        // An acknowledged purchase is neither delivered nor logged.
        if (purchase.isAcknowledged()) {
            Logger.debug("BillingManager","Purchase was already scheduled to be consumed...");
            return;
        } else {
            String extraData = purchase.getDeveloperPayload();
            // The developer payload takes priority; the extra data saved by purchaseItem under the
            // product id is the fallback.
            if (extraData == null || extraData.isEmpty()) {
                extraData = getPreference(purchase.getSku(), "");
            }
            if (extraData != null && !extraData.isEmpty()) {
                final String finalPayload = extraData;
                AccountApi.dealPay(purchase.getOriginalJson(), purchase.getSignature(), extraData, new StringCallback() {
                    @Override
                    public void onSuccess(String str) {
                        // Only the exact reply "ok" leads to a consume; that consume carries the
                        // payload, and the purchase is reported with the price from
                        // SdkConfig.price, which Double.valueOf rejects with NumberFormatException
                        // if it is not numeric.
                        if (str.equals("ok")) {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .setDeveloperPayload(finalPayload)
                                    .build();
                            consumePurchase(consumeParams, purchase.getSku());
                            double price = Double.valueOf(SdkConfig.price);
                            AccountManager.getInstance().reportPurchase(finalPayload, price);
                        } else {
                            uploadPurchaseLog(purchase, "Deal pay result is not ok");
                        }
                        Logger.debug(TAG,"DealPaySuccess" + str);

                    }

                    @Override
                    public void onFaild(int code, String msg) {
                        super.onFaild(code, msg);
                        Logger.debug(TAG,"DealPayFailed code: " + code + " message: " + msg);
                        uploadPurchaseLog(purchase, "Deal pay failed");
                    }
                });
            } else {
                // With neither a payload nor saved extra data, the server only receives a log.
                uploadPurchaseLog(purchase,"Order id don't exist");
            }
        }
    }

    /**
     * Upload the purchase log to the server
     * @param purchase input
     */
    private void uploadPurchaseLog(final Purchase purchase, String errorMsg) {
        // The log takes extra data only from preferences, not from the developer payload, and
        // sends "" when nothing is stored.
        String extraData = getPreference(purchase.getSku(), "");
        AccountApi.uploadPayLog(purchase.getOriginalJson(), purchase.getSignature(), extraData, purchase.getPurchaseTime(), errorMsg, new StringCallback() {
            @Override
            public void onSuccess(String str) {
                Logger.debug(TAG,"Upload onSuccess : " + str);
                try{
                    ApiResponse<String> result = JSONObject.parseObject(str, new TypeReference<ApiResponse<String>>() { });
                    // The purchase is consumed, without a payload, only when the parsed reply has
                    // message code 10770 and the purchase is not acknowledged; a reply that cannot
                    // be parsed is only logged.
                    if (result.messageCode == 10770) {
                        Logger.debug(TAG,"Upload log success");
                        if (!purchase.isAcknowledged()) {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            consumePurchase(consumeParams, purchase.getSku());
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG,e.getMessage());
                }


            }

            @Override
            public void onFaild(int code, String msg) {
                Logger.error(TAG,msg);
            }
        });
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private void onQueryPurchasesResult(Purchase.PurchasesResult result) {

        // On a null client or a failed query the recorded list is left untouched.
        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.warn("BillingManager","Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            return;
        }

        Logger.info("BillingManager","Query inventory was successful.");

        // Cleared first so the list holds just this query's purchases, then passed through
        // onPurchasesUpdated so each purchase is handled again, with the combined result's own
        // BillingResult.
        purchases.clear();
        onPurchasesUpdated(result.getBillingResult(),result.getPurchasesList());
    }

    public boolean areSubscriptionsSupported() {
        // A synchronous check on the client, which must not be null here.
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Logger.warn("BillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query the purchases
     */
    public void queryPurchases() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                final long newStartTime = System.currentTimeMillis();
                // A synchronous query on the connected client; the elapsed time logged below
                // measures it.
                Purchase.PurchasesResult purchasesResult = billingClient
                        .queryPurchases(BillingClient.SkuType.INAPP);
                Logger.debug("BillingManager","Querying purchases elapsed time: " + (System.currentTimeMillis() - newStartTime)
                        + "ms");
                Logger.debug("BillingManager","Querying purchasesResult code: " + purchasesResult.getResponseCode() + " res: " + purchasesResult.getPurchasesList().size());

                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = billingClient
                            .queryPurchases(BillingClient.SkuType.SUBS);
                    Logger.debug("BillingManager","Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - newStartTime) + "ms");
                    Logger.debug("BillingManager","Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode() + " res: " + subscriptionResult.getPurchasesList().size());

                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Subscription purchases are appended to the one-time purchase list so
                        // that both reach onQueryPurchasesResult as one result.
                        purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    } else {
                        Logger.error("BillingManager","Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.debug("BillingManager","Skipped subscription purchases query since they are not supported");
                } else {
                    Logger.warn("BillingManager","queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                }
                // Runs on every branch; onQueryPurchasesResult drops the result itself if the
                // one-time query failed.
                onQueryPurchasesResult(purchasesResult);
            }
        });
    }


    /**
     * Connects to Billing and runs the task once setup succeeded.
     */
    public void connectAndRun(final Runnable executeOnSuccess) {
        // The task runs only on an OK setup; a failed setup runs nothing and reports nothing to
        // the listener. The response code is stored after the task.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.info("BillingManager","Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                setupResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next runWhenReady start a new connection.
                connected = false;
            }
        });
    }

    /**
     * If connected, execute now
     * Otherwise start a connect and run
     * @param executeWhenReady task to run once connected
     */
    private void runWhenReady(Runnable executeWhenReady) {
        // While disconnected, each call starts its own connection, and the task runs inside that
        // setup callback.
        if (connected) {
            executeWhenReady.run();
        } else {
            connectAndRun(executeWhenReady);
        }
    }

    private boolean savePreference(String key, String value) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(key, value);
            // apply writes in the background; the method returns false only when no preferences
            // object is obtained.
            edit.apply();
            return true;
        }
        return false;
    }

    private String getPreference(String key, String defaultValue) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (preferences != null) {
            return preferences.getString(key, defaultValue);
        }
        // Without preferences the default is returned, as with a missing key.
        return defaultValue;
    }
}
