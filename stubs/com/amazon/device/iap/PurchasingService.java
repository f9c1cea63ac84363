// Stand-in for the Amazon Appstore purchasing service: an in-memory sandbox store whose purchases fail unless a test makes one paid.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.UUID;

public class PurchasingService {

    /**
     * Fixed to true here; in the Amazon SDK it tells whether the app runs in the sandbox.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData user = new UserData("sandbox-user");
    private static PurchasingListener listener;
    private static boolean nextPurchasePaid;

    /** Test hook: the next purchase succeeds instead of failing. */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    /** Test hook: the next purchase fails again. */
    public static synchronized void reset() {
        nextPurchasePaid = false;
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Returns nothing here, while the Amazon SDK's purchase returns a RequestId.
     */
    public static void purchase(String sku) {
        final PurchaseResponse response;
        final PurchasingListener target;
        synchronized (PurchasingService.class) {
            if (nextPurchasePaid) {
                nextPurchasePaid = false;
                String receiptId = "receipt-" + UUID.randomUUID();
                response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, new Receipt(receiptId, sku), user);
            } else {
                response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, user);
            }
            target = listener;
        }
        Log.i("PurchasingService", "purchase " + sku + " " + response.getRequestStatus());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onPurchaseResponse(response);
                }
            }
        });
    }

    /**
     * Only logs here; the Amazon SDK reports the fulfillment to the Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i("PurchasingService", "notifyFulfillment " + receiptId + " " + result);
    }
}
