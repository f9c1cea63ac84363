/*
 * Runs one One Store in-app purchase inside a bare, touch-swallowing activity and reports the
 * outcome to MFSdk.mfContext.listener under code 3 before finishing. onCreate reads sku and
 * extraData from the intent and connects a PurchaseClient with publicKey. Once connected, the
 * chain runs: billing-supported check, then queries of owned IN_APP and AUTO purchases, then
 * either a new purchase flow or server verification and consumption of owned items. An owned item
 * matching sku is consumed and then bought again; any other verified item is consumed and ends the
 * activity with success. Login and purchase screens return through onActivityResult with request
 * codes 1001 and 2001, and the data is handed back to the client, which then calls the matching
 * listener.
 */
package com.dropbox.mfsdk.onestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.AccountApi;
import com.dropbox.mfsdk.SdkConfig;
import com.dropbox.mfsdk.analytics.AccountManager;
import com.dropbox.mfsdk.callback.StringCallback;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapEnum.ProductType;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseClient.BillingSupportedListener;
import com.onestore.iap.api.PurchaseClient.ConsumeListener;
import com.onestore.iap.api.PurchaseClient.LoginFlowListener;
import com.onestore.iap.api.PurchaseClient.PurchaseFlowListener;
import com.onestore.iap.api.PurchaseClient.QueryPurchaseListener;
import com.onestore.iap.api.PurchaseClient.ServiceConnectionListener;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * 1. PurchaseClient 초기화 후 원스토어 서비스와 커넥션 연결한다
 * 2. 구매가능 여부를 확인한다
 * 3. 구매가능상태이며, 구매정보조회가 성공하면 아이템 소비 처리한다
 * 4. 구매가능여부를 확인하여 재구매를 시작한다
 * 5. 발생되는 onError응답들은 SKU상품 구매 에러를 의미한다
 */
public class OneStorePay extends Activity {

    /**
     * Must be assigned before this activity is created, because onCreate passes it to the
     * PurchaseClient constructor; with the empty default the client receives an empty key.
     */
    public static String publicKey = "";

    /**
     * Created in onCreate and terminated in onDestroy; the null checks in the load and login
     * helpers return early, logging only, if they run without a client.
     */
    private PurchaseClient purchaseClient;
    /**
     * Filled from the "sku" intent extra; it selects which owned item is repurchased and which
     * product a new purchase flow asks for.
     */
    private String sku = "";
    private String extraData = "";
    /**
     * Held so the spinner opened in onCreate can be closed when a purchase query succeeds or when
     * finish runs.
     */
    private ProgressDialog progressDialog;

    /**
     * IAP 처리의 시작은 ServiceConnectionListener을 통해 구매가능 여부를 먼저 확인받아야 must!!!
     */

    PurchaseFlowListener purchaseFlowListener = new PurchaseFlowListener() {

        // A completed purchase goes straight into consumeItem, which verifies it with the server
        // before consuming it and reporting success.
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.d("OneStorePay", "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
            consumeItem(purchaseData);
        }

        @Override
        public void onError(IapResult iapResult) {
            // An already-owned item is not treated as a failure: re-querying purchases lets
            // handleInAppPurchases verify and consume it, and for the requested sku consumption is
            // followed by a fresh purchase.
            if (iapResult.equalCode(IapResult.RESULT_ITEM_ALREADY_OWNED.getCode())) {
                // 이미 구매한 아이템은 서버로 재전송한다
                // 서버에서 처리 후, 소비처리
                loadPurchases();
            } else {
                Log.e("OneStorePay", "launchPurchaseFlowAsync onError0, " + iapResult.toString());
                showToast(iapResult.getDescription());
                reportFailureAndFinish();
            }
        }

        @Override
        public void onErrorRemoteException() {
            Log.e("OneStorePay", "launchPurchaseFlowAsync onError1, 원스토어 서비스와 연결을 할 수 없습니다");
            showToast("원스토어 서비스와 연결을 할 수 없습니다");
            reportFailureAndFinish();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e("OneStorePay", "launchPurchaseFlowAsync onError2, 비정상 앱에서 결제가 요청되었습니다");
            showToast("비정상 앱에서 결제가 요청되었습니다");
            reportFailureAndFinish();
        }

        // launchUpdateOrInstallFlow also reports failure and finishes, so this purchase attempt
        // ends even if the store app is then updated.
        @Override
        public void onErrorNeedUpdateException() {
            Log.e("OneStorePay", "launchPurchaseFlowAsync onError3, 원스토어 서비스앱의 업데이트가 필요합니다");
            launchUpdateOrInstallFlow();
        }
    };

    /**
     * Entry point of the whole chain: nothing beyond connecting happens until onConnected starts
     * the billing check.
     */
    ServiceConnectionListener serviceConnectionListener = new ServiceConnectionListener() {
        @Override
        public void onConnected() {
            Log.d("OneStorePay", "Service connected");
            checkBillingSupported();
        }

        @Override
        public void onDisconnected() {
            // Only logs, so a dropped connection neither reports to the SDK listener nor closes
            // the activity.
            Log.d("OneStorePay", "Service disconnected");
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e("OneStorePay", "connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            launchUpdateOrInstallFlow();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Has to run before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        {   // UI holder for activity layer init
            // The empty layout with no background shows no content of its own, and its touch
            // listener returns true so every touch is consumed here.
            LinearLayout body = new LinearLayout(this);
            body.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            body.setBackgroundDrawable(null);
            body.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            setContentView(body);
        }

        super.onCreate(savedInstanceState);

        // Temp Variables
        sku = this.getIntent().getStringExtra("sku");
        extraData = this.getIntent().getStringExtra("extraData");

        // Init IAP
        purchaseClient = new PurchaseClient(this, publicKey);
        // Connection is asynchronous; onCreate returns while serviceConnectionListener waits for
        // the result.
        purchaseClient.connect(serviceConnectionListener);

        // The spinner stays up across the billing check and purchase queries and is closed by the
        // first successful query or by finish.
        showProgressDialog(this);
    }

    /**
     * Opens the store's update or install screen and immediately fails and closes this activity,
     * so the caller sees a failure rather than a pending state.
     */
    private void launchUpdateOrInstallFlow() {
        PurchaseClient.launchUpdateOrInstallFlow(this);
        reportFailureAndFinish();
    }

    // 1. 구매요청을 위해 앱별 구매가능 상태를 요청해야 합니다
    // 결제 요청이 성공하면 구입한 상품정보를 확인합니다
    private void checkBillingSupported() {
        Log.d("OneStorePay", "checkBillingSupportedAndLoadPurchases()");
        if (purchaseClient == null) {
            Log.d("OneStorePay", "PurchaseClient is not initialized");
            return;
        }
        // Every PurchaseClient call in this class passes the same leading 5; the answer arrives in
        // billingSupportedListener, which starts loadPurchases on success.
        purchaseClient.isBillingSupportedAsync(5, billingSupportedListener);
    }

    // 2. 구매가능 여부 확인한 다음 결제내역의 모든 정보 예）구매내역이 있을 떄 자동처리 :
    private void loadPurchases(){
        Log.d("OneStorePay", "loadPurchases()");
        // Two independent asynchronous queries; each answer reaches queryPurchaseListener
        // separately with its own product type, and only the IN_APP answer leads to further work.
        loadPurchasesOfType(ProductType.IN_APP);
        loadPurchasesOfType(ProductType.AUTO);
    }

    private void loadPurchasesOfType(ProductType productType) {
        Log.i("OneStorePay", "loadPurchase() :: productType - " + productType.getType());

        if (purchaseClient == null) {
            Log.d("OneStorePay", "PurchaseClient is not initialized");
            return;
        }
        // The type string sent here comes back as the productType argument of
        // queryPurchaseListener.onSuccess, which uses it to route the result.
        purchaseClient.queryPurchasesAsync(5, productType.getType(), queryPurchaseListener);
    }

    // 3. 구매요청한 아이템과 은 /미구매 아이템를 구분합니다은 계속처리(아이템지급) 그외는 구매요청을 합니다
    private void handleInAppPurchases(List<PurchaseData> purchaseData) {
        Log.i("OneStorePay", "onLoadPurchaseInApp() :: purchaseDataList - " + purchaseData.toString());
        // Example with sku "B": owned list [A, B] sends A to consumeItem, which reports success
        // and finishes once consumed, and B to consumeAndRepurchase; an empty list skips
        // consumption and starts a new purchase of B.
        if (purchaseData.size() > 0) {
            for(PurchaseData data : purchaseData){
                if(data.getProductId().equals(sku)){
                    consumeAndRepurchase(data);
                }else{
                    consumeItem(data);
                }
            }
        } else {
            // Request code 2001 must match the case in onActivityResult, which hands the returned
            // data back to the client so purchaseFlowListener is called.
            purchaseClient.launchPurchaseFlowAsync(5, this, 2001, sku, "", "inapp", extraData, "", false, purchaseFlowListener);
        }
    }

    /**
     * 아이템 소비 처리를 합니다
     *
     * @param purchaseData 구매결과 데이터
     */
    private void consumeItem(final PurchaseData purchaseData) {
        // Verification goes to the server through AccountApi first; only an exact "ok" reply leads
        // to recording the sale with SdkConfig.price and consuming the item in the store.
        Log.e("OneStorePay", "consumeItem() :: getProductId - " + purchaseData.getProductId() + " getPurchaseId -" + purchaseData.getPurchaseId());
        AccountApi.verifyPurchase(purchaseData.getPurchaseData(), purchaseData.getSignature(), purchaseData.getDeveloperPayload(),new StringCallback() {
            @Override
            public void onSuccess(String result) {
                if(result.equals("ok")){
                    double money = Double.valueOf(SdkConfig.price);
                    AccountManager.getInstance().reportPurchase(purchaseData.getDeveloperPayload(),money);
                    // consumeListener is where the overall success is reported, so success follows
                    // only after both server verification and store consumption.
                    purchaseClient.consumeAsync(5, purchaseData, consumeListener);
                }else{
                    // error
                    reportFailureAndFinish();
                }
            }
            @Override
            public void onFaild(int code, String message) {
                // On a server failure or a reply other than "ok", the item is not consumed, so it
                // stays owned and shows up again in the next purchase query.
                reportFailureAndFinish();
            }
        });
    }

    /**
     * This works like consumeItem, but a successful consume relaunches the purchase of sku
     * instead of reporting success.
     */
    private void consumeAndRepurchase(final PurchaseData purchaseData) {

        // Verification and sale reporting match consumeItem; the only difference is the consume
        // listener, which starts a new purchase instead of finishing.
        AccountApi.verifyPurchase(purchaseData.getPurchaseData(), purchaseData.getSignature(), purchaseData.getDeveloperPayload(),new StringCallback() {
            @Override
            public void onSuccess(String result) {
                if(result.equals("ok")){
                    double money = Double.valueOf(SdkConfig.price);
                    AccountManager.getInstance().reportPurchase(purchaseData.getDeveloperPayload(),money);
                    purchaseClient.consumeAsync(5, purchaseData, repurchaseAfterConsumeListener);
                }else{
                    // error
                    reportFailureAndFinish();
                }
            }
            @Override
            public void onFaild(int code, String message) {
                reportFailureAndFinish();
            }
        });
    }

    public void showToast(String msg) {
        // Uses this activity as the context, so calls that come after the activity is destroyed
        // have nothing valid to show on.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // 상품정보 조회시 onError
    QueryPurchaseListener queryPurchaseListener = new QueryPurchaseListener() {
        // Dismisses the spinner for either product type; IN_APP results are matched
        // case-insensitively and passed on, AUTO results get no further handling.
        @Override
        public void onSuccess(List<PurchaseData> purchaseData, String productType) {
            Log.d("OneStorePay", "queryPurchasesAsync onSuccess, " + purchaseData.toString());
            dismissProgressDialog();
            if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                handleInAppPurchases(purchaseData);
            } else if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {
                // TODO 구독상품
            }
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e("OneStorePay", "queryPurchasesAsync onError, " + iapResult.toString());
            showToast(iapResult.getDescription());
            reportFailureAndFinish();
        }

        @Override
        public void onErrorRemoteException() {
            Log.e("OneStorePay", "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            showToast("원스토어 서비스와 연결을 할 수 없습니다");
            reportFailureAndFinish();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e("OneStorePay", "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            showToast("비정상 앱에서 결제가 요청되었습니다");
            reportFailureAndFinish();
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e("OneStorePay", "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            launchUpdateOrInstallFlow();
        }
    };

    // 구매가능 한지 조회시 onError
    BillingSupportedListener billingSupportedListener = new BillingSupportedListener() {
        @Override
        public void onSuccess() {
            Log.d("OneStorePay", "isBillingSupportedAsync onSuccess");
            loadPurchases();
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e("OneStorePay", "isBillingSupportedAsync onError, " + iapResult.toString());

            if (IapResult.RESULT_NEED_LOGIN == iapResult) {
                launchLoginFlow();
            }
        }

        @Override
        public void onErrorRemoteException() {
            Log.e("OneStorePay", "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            showToast("원스토어 서비스와 연결을 할 수 없습니다");
            reportFailureAndFinish();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e("OneStorePay", "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            showToast("비정상 앱에서 결제가 요청되었습니다");
            reportFailureAndFinish();
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e("OneStorePay", "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            launchUpdateOrInstallFlow();
        }


    };


    // 소비처리 후 재구매 처리
    private ConsumeListener repurchaseAfterConsumeListener = new ConsumeListener() {

        public void onSuccess(PurchaseData purchaseData) {
            purchaseClient.launchPurchaseFlowAsync(5, OneStorePay.this, 2001, sku, "", "inapp", extraData, "", false, purchaseFlowListener);
        }

        public void onError(IapResult result) {
            Log.e("OneStorePay", "consumeAsync onError, " + result.toString());
            showToast(result.getDescription());
            reportFailureAndFinish();
        }

        @Override
        public void onErrorRemoteException() {
            Log.e("OneStorePay", "consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            showToast("원스토어 서비스와 연결을 할 수 없습니다");
            reportFailureAndFinish();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e("OneStorePay", "consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            showToast("비정상 앱에서 결제가 요청되었습니다");
            reportFailureAndFinish();
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e("OneStorePay", "consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            launchUpdateOrInstallFlow();
        }
    };

    // 로그인 플로우 연결시 onError
    LoginFlowListener loginFlowListener = new LoginFlowListener() {
        @Override
        public void onSuccess() {
            Log.d("OneStorePay", "launchLoginFlowAsync onSuccess");
            reportFailureAndFinish();
        }

        @Override
        public void onError(IapResult result) {
            Log.e("OneStorePay", "launchLoginFlowAsync onError0, " + result.toString());
            showToast(result.getDescription());
            reportFailureAndFinish();
        }

        @Override
        public void onErrorRemoteException() {
            Log.e("OneStorePay", "launchLoginFlowAsync onError1, 원스토어 서비스와 연결을 할 수 없습니다");
            showToast("원스토어 서비스와 연결을 할 수 없습니다");
            reportFailureAndFinish();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e("OneStorePay", "launchLoginFlowAsync onError2, 비정상 앱에서 결제가 요청되었습니다");
            showToast("비정상 앱에서 결제가 요청되었습니다");
            reportFailureAndFinish();
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e("OneStorePay", "launchLoginFlowAsync onError3, 원스토어 서비스앱의 업데이트가 필요합니다");
            launchUpdateOrInstallFlow();
        }
    };
    // 일반적으로 onError 발생시 액티비티를 종료한다
    private void launchLoginFlow() {
        Log.d("OneStorePay", "loadLoginFlow()");
        // Returns without prompting when no client exists, so nothing is reported and the activity
        // stays open.
        if (purchaseClient == null) {
            Log.d("OneStorePay", "PurchaseClient is not initialized");
            return;
        }

        // Yes starts the login flow with request code 1001, matching onActivityResult; No has no
        // listener, so the dialog closes without reporting or finishing.
        showConfirmDialog("원스토어 계정 정보를 확인 할 수 없습니다. 로그인 하시겠습니까?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                purchaseClient.launchLoginFlowAsync(5, OneStorePay.this, 1001, loginFlowListener);
            }
        });
    }

    public void showConfirmDialog(final String msg, final DialogInterface.OnClickListener clickListener) {
        // Posted to the UI thread so this can be called from client callbacks; the dialog is built
        // with this activity as its context.
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(OneStorePay.this).setMessage(msg)
                        .setPositiveButton("Yes", clickListener)
                        .setNegativeButton("No", null).create().show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("OneStorePay", "onActivityResult resultCode " + resultCode);

        // Codes 1001 and 2001 come from launchLoginFlowAsync and launchPurchaseFlowAsync; on
        // RESULT_OK the client parses the data and calls the listener, any other result code
        // counts as a cancel, and unknown request codes are ignored.
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    // A false return is only logged, so no listener runs and the activity stays
                    // open.
                    if (!purchaseClient.handleLoginData(data)) {
                        Log.e("OneStorePay", "onActivityResult handleLoginData false ");
                    }
                } else {
                    Log.e("OneStorePay", "onActivityResult user canceled");
                    reportFailureAndFinish();
                }
                break;
            case 2001:
                if (resultCode == RESULT_OK) {
                    if (!purchaseClient.handlePurchaseData(data)) {
                        Log.e("OneStorePay", "onActivityResult handlePurchaseData false ");
                    }
                } else {
                    Log.e("OneStorePay", "onActivityResult user canceled");
                    reportFailureAndFinish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("OneStorePay", "onDestroy()");
        // Closes the client opened in onCreate; the null check covers an activity destroyed before
        // the client exists.
        if (purchaseClient != null) {
            purchaseClient.terminate();
        }
    }

    // 소비 성공 처리 또는 소비 실패 처리
    ConsumeListener consumeListener = new ConsumeListener() {

        public void onSuccess(PurchaseData purchaseData) {
            // The only place overall success is reported: code 3 with "success", then the activity
            // closes.
            Log.d("OneStorePay", "consumeAsync onSuccess, " + purchaseData.toString());
            MFSdk.mfContext.listener.onSuccess(3, "success");
            finish();
        }

        public void onError(IapResult result) {
            // A failed consumption after a successful server check still reports failure, so the
            // server has recorded the sale while the item stays owned in the store.
            Log.e("OneStorePay", "consumeAsync onError, " + result.toString());
            showToast(result.getDescription());
            reportFailureAndFinish();
        }

        @Override
        public void onErrorRemoteException() {
            Log.e("OneStorePay", "consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
            showToast("원스토어 서비스와 연결을 할 수 없습니다");
            reportFailureAndFinish();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e("OneStorePay", "consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
            showToast("비정상 앱에서 결제가 요청되었습니다");
            reportFailureAndFinish();
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e("OneStorePay", "consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
            launchUpdateOrInstallFlow();
        }
    };

    public void showProgressDialog(final Context context) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips creating a second dialog while one is showing; a dismissed dialog is kept
                // but isShowing is false, so a new one is built.
                if (progressDialog!=null&&progressDialog.isShowing()){
                    return;
                }
                // Created and shown on the UI thread with the passed context, which onCreate
                // supplies as this activity.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Server connection...");
                progressDialog.show();
            }
        });

    }

    public void dismissProgressDialog(){
        // Runs on the caller's thread, not through runOnUiThread, and keeps the reference so
        // showProgressDialog can check it later.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        dismissProgressDialog();
        super.finish();
    }

    public void reportFailureAndFinish(){
        // Every failure uses the same code 3, error -1 and "failed", so the caller cannot tell the
        // cause apart.
        MFSdk.mfContext.listener.onFaild(3, -1,"failed");
        finish();
    }
}
