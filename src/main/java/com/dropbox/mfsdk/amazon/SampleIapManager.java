/*
 * Turns an Amazon PurchaseResponse into an outcome for MFSdk's listener. A request that did not
 * succeed fails at once. A successful receipt is sent to the account server together with
 * AmazonPayInfo.orderId, and the store is told of fulfillment only after that server confirms it.
 * The constructor and activate keep no state.
 */
package com.dropbox.mfsdk.amazon;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.dropbox.mfsdk.AccountApi;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.callback.StringCallback;
import com.dropbox.mfsdk.utils.Logger;

/**
 * Handles the Amazon purchase answers: a receipt is checked by the account server and then
 * fulfilled; the result goes to the app with code 3.
 */
public class SampleIapManager {

    private static final String TAG = "SampleIapManager";

    public SampleIapManager(Activity activity) {
    }

    /**
     * Nothing to start: the answers come through the SamplePurchasingListener that MFInit registers.
     */
    public void activate() {
    }

    public void handlePurchaseResponse(PurchaseResponse response) {
        // Every status other than SUCCESSFUL fails with error code -1, and the status name becomes
        // the message.
        if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Logger.d(TAG, "purchase " + response.getRequestStatus());
            MFSdk.mfContext.listener.onFaild(3, -1, "purchase " + response.getRequestStatus());
            return;
        }
        final Receipt receipt = response.getReceipt();
        Logger.d(TAG, "purchase successful: " + receipt.getSku() + " receipt " + receipt.getReceiptId());
        // The order id comes from the shared AmazonPayInfo, so it must still hold the order this
        // purchase was made for.
        AccountApi.verifyAmazonReceipt(receipt.getReceiptId(), response.getUserData().getUserId(), AmazonPayInfo.orderId, new StringCallback() {
            @Override
            public void onSuccess(String response) {
                // Only the exact body "ok" counts as verified. Any other body is passed on as the
                // failure message with -1, and the receipt is left unfulfilled.
                if ("ok".equals(response)) {
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    MFSdk.mfContext.listener.onSuccess(3, "success");
                } else {
                    MFSdk.mfContext.listener.onFaild(3, -1, response);
                }
            }

            @Override
            public void onFaild(int code, String message) {
                MFSdk.mfContext.listener.onFaild(3, code, message);
            }
        });
    }
}
