/*
 * Hosts one purchase on top of the game: on creation it reads sku and extraData from its intent,
 * makes its callback the shared BillingManager's listener and starts purchaseItem. The callback
 * closes the activity when the latest recorded purchase has the requested product id or on any
 * error, and reports consume results and errors to MFSdk.mfContext.listener with 3 as the first
 * argument. Every close also calls MFSdk hideNav.
 */
package com.dropbox.mfsdk.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dropbox.mfsdk.MFSdk;

import java.util.List;

public class GPBridgeActivity extends Activity {

    private String sku;
    private String extraData;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        layout.setBackgroundDrawable(null);
        // Returning true consumes every touch on the layout, so nothing behind it reacts while the
        // purchase runs.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        setContentView(layout);
        super.onCreate(savedInstanceState);
        sku = getIntent().getStringExtra("sku");
        extraData = getIntent().getStringExtra("extraData");
        // Without a shared manager, because getOrCreateInstance never ran, no purchase starts and
        // the activity stays open.
        if (BillingManager.getInstance() != null) {
            BillingManager.getInstance().setListener(billingCallback).purchaseItem(sku, extraData);
        }
    }

    /**
     * Handlers to the events from the BillingManager
     */
    private BillingManager.BillingCallback billingCallback = new BillingManager.BillingCallback() {

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // The manager passes its accumulated list, so the last element is the most recently
            // added purchase.
            Purchase purchase = purchases.get(purchases.size() -1);
            if (purchase.getSku().equals(sku)) {
                finish();
            }
        }

        @Override
        public void onBillingClientSetupFinished() {

        }

        @Override
        public void onError(int code, String message) {
            // Every error, including a user cancel, is forwarded and the activity closes.
            MFSdk.mfContext.listener.onFaild(3, code, message);
            finish();
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            if (result == BillingClient.BillingResponseCode.OK) {
                MFSdk.mfContext.listener.onSuccess(3, "success");
            } else {
                MFSdk.mfContext.listener.onFaild(3, result,"PurchaseToken:" + token);
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        MFSdk.getInstance().hideNav(MFSdk.mContext);
    }
}
