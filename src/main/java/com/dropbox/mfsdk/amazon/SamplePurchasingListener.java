/*
 * Adapts Amazon's PurchasingListener to SampleIapManager: each purchase response is forwarded
 * unchanged to the manager given at construction.
 */
package com.dropbox.mfsdk.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.PurchaseResponse;

/**
 * The Amazon purchasing listener; hands the answers to the manager
 */
public class SamplePurchasingListener implements PurchasingListener {

    private final SampleIapManager iapManager;

    public SamplePurchasingListener(SampleIapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        iapManager.handlePurchaseResponse(response);
    }
}
