// Stand-in for the ONE store IAP client: an in-memory store that answers unpaid unless a test makes a purchase paid.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PurchaseClient {

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface ErrorListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    /**
     * The store state is static, shared by every client and test hook and guarded by the class
     * lock, whereas the ONE store keeps owned purchases on its server.
     */
    private static final List<PurchaseData> owned = new ArrayList<>();
    private static boolean nextPurchasePaid;

    /** Test hook: the next purchase flow is paid instead of cancelled. */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    /** Test hook: the user owns an unconsumed in-app purchase of productId. */
    public static synchronized PurchaseData addOwnedPurchase(String productId, String developerPayload) {
        PurchaseData data = newPurchase(IapEnum.ProductType.IN_APP.getType(), productId, developerPayload);
        owned.add(data);
        return data;
    }

    /** Test hook: empties the store (owned purchases, paid switch). */
    public static synchronized void reset() {
        owned.clear();
        nextPurchasePaid = false;
    }

    private static PurchaseData newPurchase(String productType, String productId, String developerPayload) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "ONESTORE" + UUID.randomUUID().toString().replace("-", ""));
            json.put("productId", productId);
            json.put("purchaseId", UUID.randomUUID().toString());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload);
            // The signature is a Base64 SHA-256 digest of the JSON text, not one made with the
            // store's key as in the ONE store.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.toString().getBytes("UTF-8"));
            return new PurchaseData(productType, json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static PurchaseData find(String productId) {
        for (PurchaseData data : owned) {
            if (data.getProductId().equals(productId)) {
                return data;
            }
        }
        return null;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public PurchaseClient(Context context, String base64PublicKey) {
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
        Log.i("PurchaseClient", "launchUpdateOrInstallFlow: the store service is up to date");
    }

    /**
     * Connecting always succeeds here on the main thread, whereas the library binds the ONE store
     * service and can report a needed update or a disconnect.
     */
    public void connect(final ServiceConnectionListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onConnected();
            }
        });
    }

    public void terminate() {
        connected = false;
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    listener.onSuccess();
                } else {
                    listener.onErrorRemoteException();
                }
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        final List<PurchaseData> list = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            for (PurchaseData data : owned) {
                if (data.productType.equalsIgnoreCase(productType)) {
                    list.add(data);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(list, productType);
            }
        });
    }

    /**
     * No payment screen opens here. An owned product gives RESULT_ITEM_ALREADY_OWNED, and
     * otherwise the purchase is cancelled unless setNextPurchasePaid was called, with a paid
     * purchase using that switch up. The library instead shows the store's payment screen and
     * reports through handlePurchaseData.
     */
    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String developerPayload,
                                        String gameUserId, boolean promotionApplicable,
                                        final PurchaseFlowListener listener) {
        final IapResult error;
        final PurchaseData bought;
        synchronized (PurchaseClient.class) {
            if (find(productId) != null) {
                error = IapResult.RESULT_ITEM_ALREADY_OWNED;
                bought = null;
            } else if (!nextPurchasePaid) {
                error = IapResult.RESULT_USER_CANCELED;
                bought = null;
            } else {
                nextPurchasePaid = false;
                error = null;
                bought = newPurchase(productType, productId, developerPayload);
                owned.add(bought);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onSuccess(bought);
                }
            }
        });
    }

    /** Nobody signs in to the store here: the login is cancelled. */
    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, final LoginFlowListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(IapResult.RESULT_USER_CANCELED);
            }
        });
    }

    /** The stand-in opens no store screens, so no activity result is its own. */
    public boolean handleLoginData(Intent data) {
        return false;
    }

    /** The stand-in opens no store screens, so no activity result is its own. */
    public boolean handlePurchaseData(Intent data) {
        return false;
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        boolean found = false;
        synchronized (PurchaseClient.class) {
            for (PurchaseData data : owned) {
                if (data.getPurchaseId().equals(purchaseData.getPurchaseId())) {
                    found = owned.remove(data);
                    break;
                }
            }
        }
        final boolean removed = found;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (removed) {
                    listener.onSuccess(purchaseData);
                } else {
                    listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
                }
            }
        });
    }
}
