/*
 * Reads the product from the shared AmazonPayInfo, so productId must be set before purchase is
 * called. The store's answer comes later through a PurchasingListener, not as a return value.
 */
package com.dropbox.mfsdk.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.dropbox.mfsdk.utils.Logger;

/**
 * Starts the Amazon purchase of AmazonPayInfo.productId for an order
 */
public class AmazonPurchase {

    private static final String TAG = "AmazonPurchase";

    public void purchase(Context context, String orderId) {
        Logger.d(TAG, "purchase " + AmazonPayInfo.productId + " for order " + orderId);
        PurchasingService.purchase(AmazonPayInfo.productId);
    }
}
