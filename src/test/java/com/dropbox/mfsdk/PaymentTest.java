/*
 * Robolectric tests of the payment flows. Each test configures the server object from TestSupport,
 * logs in, starts a payment through MFSdk and waits for the message that reaches the game side,
 * then checks the orders the server recorded. The stores are test doubles (BillingClient,
 * PurchaseClient, PurchasingService) whose static state is cleared after each test. Helpers wait
 * for a started activity and build it, drive the web page through its JavaScript bridge, and poll
 * for messages, since the SDK answers asynchronously.
 */
package com.dropbox.mfsdk;

import static com.dropbox.mfsdk.TestSupport.unityMessages;
import static com.dropbox.mfsdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.dropbox.mfsdk.google.GPBridgeActivity;
import com.dropbox.mfsdk.onestore.OneStorePay;
import com.dropbox.mfsdk.view.AccountLoginView;
import com.dropbox.mfsdk.view.MFActivity;
import com.onestore.iap.api.PurchaseClient;
import com.valnero.socen.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;


public class PaymentTest extends TestSupport {

    /** Passthrough info as games send it: JSON with characters that a query string reserves. */
    private static final String EXT_INFO = "{\"role\":\"a b\",\"gift\":\"x&y=1\"}";

    /**
     * The store doubles keep static products and purchases, so clearing them after each test keeps
     * them from leaking into the next.
     */
    @After
    public void forgetStores() {
        BillingClient.reset();
        PurchaseClient.reset();
        PurchasingService.reset();
    }

    /**
     * Payment calls need a logged-in SDK; before that they only show a toast, as
     * payingBeforeLoginAsksToLogin checks.
     */
    private void loggedIn() {
        init();
        MFSdk.getInstance().Login3(activity);
        waitFor(() -> SdkConfig.loggedIn);
    }

    private static void waitUnity(String message) {
        // Matches the logged form of a DoUnityAction call, such as "OnFaild^3,-1,cancel" for a
        // failure with code -1.
        waitFor(() -> unityMessages().contains("AndroidInterface.DoUnityAction: " + message));
    }

    private Intent started(Class<? extends Activity> type) {
        // Starts happen asynchronously, so this polls until one is recorded, then takes it and
        // fails the test if the class differs.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends Activity> T open(Class<T> type) {
        // Builds the activity from the exact started intent so its extras reach it; setup runs it
        // through create, start and resume.
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    private static void payEnd(MFActivity page, int code, String message) {
        // Finds the page's first WebView and checks that it loaded the URL from extra R before
        // calling Pay_End as the page's script would.
        WebView web = TestSupport.first(page.getWindow().getDecorView(), WebView.class);
        assertEquals(page.getIntent().getStringExtra("R"), shadowOf(web).getLastLoadedUrl());
        ((AccountLoginView.PayJsBridge) shadowOf(web).getJavascriptInterface("Morefun")).Pay_End(code, message);
    }

    private static boolean paidBy(String product, String by) {
        // True when any recorded order has this product id and records the given value under
        // paid_by.
        return server.orders.values().stream().anyMatch(o -> product.equals(o.get("product_id")) && by.equals(o.get("paid_by")));
    }

    @Test
    public void webPayCenterOpensSignedPageAndReportsItsEnd() throws Exception {
        server.initConfig.put("verify_mode", "off");
        loggedIn();
        // Level 1 with verify_mode off leads to MFActivity with V = 103 and the page URL in R.
        MFSdk.getInstance().OpenPayCenter(activity, "web.gem", "Gem", 1, EXT_INFO);
        MFActivity page = open(MFActivity.class);
        assertEquals(103, page.getIntent().getIntExtra("V", -1));
        String url = page.getIntent().getStringExtra("R");
        // The URL names an order the server has recorded, and extInfo decodes back unchanged, so
        // the space, & and = survived the query string.
        assertTrue(server.orders.containsKey(Uri.parse(url).getQueryParameter("order_id")));
        assertEquals(EXT_INFO, Uri.parse(url).getQueryParameter("extInfo"));
        // Fetching the signed URL succeeds with 200; changing only tag=1 to tag=2 leaves the
        // signature stale, and the server answers 403.
        assertEquals(200, TestSupport.status(url));
        assertEquals(403, TestSupport.status(url.replace("&tag=1", "&tag=2")));
        // Code 0 from the page reaches the app as onSuccess, and the bridge then finishes the
        // page.
        payEnd(page, 0, "success");
        waitUnity("data^onSuccess>>success");
        assertTrue(page.isFinishing());
    }

    @Test
    public void storeIsUsedUnlessVersionDiffersOrLevelReachesMinimum() {
        server.initConfig.put("verify_mode", "off");
        // With verify_version 1.0 and min_level 10, level 9 goes to the store bridge and level 10
        // gets the web page (V = 103).
        server.initConfig.put("verify_version", "1.0");
        server.initConfig.put("min_level", "10");
        server.addProduct("lv.gem", "0.99");
        loggedIn();
        MFSdk.getInstance().OpenPayCenter(activity, "lv.gem", "Gem", 9, "");
        started(GPBridgeActivity.class);
        MFSdk.getInstance().OpenPayCenter(activity, "lv.gem", "Gem", 10, "");
        assertEquals(103, started(MFActivity.class).getIntExtra("V", -1));
    }

    @Test
    public void molPageIsSignedAndItsEndReachesApp() throws Exception {
        loggedIn();
        // The page for this call carries V = 104, and its signed URL is accepted with 200.
        MFSdk.getInstance().MOLPay(activity, EXT_INFO);
        MFActivity page = open(MFActivity.class);
        assertEquals(104, page.getIntent().getIntExtra("V", -1));
        assertEquals(200, TestSupport.status(page.getIntent().getStringExtra("R")));
        // A -1 end reaches the app as failure with kind 3 and code -1, then the page finishes.
        payEnd(page, -1, "cancel");
        waitUnity("OnFaild^3,-1,cancel");
        assertTrue(page.isFinishing());
    }

    @Test
    public void payingBeforeLoginAsksToLogin() {
        init();
        int orders = server.orders.size();
        // Before login, both payment calls only toast: two toasts, no started activity, and no new
        // server order.
        MFSdk.getInstance().OpenPayCenter(activity, "x", "Gem", 1, "");
        assertEquals("Please login first!", ShadowToast.getTextOfLatestToast());
        MFSdk.getInstance().MOLPay(activity, "");
        assertEquals(2, ShadowToast.shownToastCount());
        // Idling the main looper runs any posted work first, so a start queued by a handler would
        // be caught by the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(orders, server.orders.size());
    }

    @Test
    public void googlePayIsDealtConsumedAndReported() {
        server.addProduct("gp.gem", "0.99");
        BillingClient.addProduct("gp.gem", "$0.99");
        // The next stub purchase succeeds; the order id reaches GPBridgeActivity as extra
        // extraData.
        BillingClient.setNextPurchasePaid(true);
        loggedIn();
        MFSdk.getInstance().GooglePay(activity, SdkConfig.uuid, "gp.gem", "e");
        GPBridgeActivity bridge = open(GPBridgeActivity.class);
        waitUnity("data^onSuccess>>success");
        String order = bridge.getIntent().getStringExtra("extraData");
        // The server records this order as paid by deal_pay, and SdkConfig.price holds 0.99.
        assertEquals("deal_pay", server.orders.get(order).get("paid_by"));
        assertEquals("0.99", SdkConfig.price);
        // The purchase event is checked through the FirebaseAnalytics log tag: amount 0.99,
        // currency USD and this order's id.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.equals("logEvent purchase {amount=0.99, currency=USD, order_id=" + order + "}")));
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void googlePayFailuresReachApp() {
        server.addProduct("gp.gem", "0.99");
        server.addProduct("gp.none", "0.99");
        BillingClient.addProduct("gp.gem", "$0.99");
        loggedIn();
        // Without setNextPurchasePaid the stub purchase is canceled, so the bridge finishes and
        // code 1 arrives.
        MFSdk.getInstance().GooglePay(activity, SdkConfig.uuid, "gp.gem", "");
        assertTrue(open(GPBridgeActivity.class).isFinishing());
        waitUnity("OnFaild^3,1,User canceled.");
        // gp.none exists on the server but not in BillingClient; the store double answers code 5.
        MFSdk.getInstance().GooglePay(activity, SdkConfig.uuid, "gp.none", "");
        open(GPBridgeActivity.class);
        waitUnity("OnFaild^3,5,item dose not exist");
        // gp.unknown is unknown to the server too, and the failure carries the server code 10006.
        MFSdk.getInstance().GooglePay(activity, SdkConfig.uuid, "gp.unknown", "");
        waitUnity("OnFaild^3,10006,unknown product");
    }

    @Test
    public void purchasesLeftAtConnectAreSettled() throws Exception {
        server.addProduct("gp.left", "0.99");
        loggedIn();
        MFSdk.getInstance().GooglePay(activity, SdkConfig.uuid, "gp.left", "");
        String order = started(GPBridgeActivity.class).getStringExtra("extraData");
        // Two owned purchases are left in the store: gp.left tied to the open order, and gp.old
        // with no order id, bought three days ago.
        BillingClient.addOwnedPurchase("gp.left", order, System.currentTimeMillis());
        // 3 * 24 * 3600 * 1000L is 259,200,000 ms, three days before now.
        BillingClient.addOwnedPurchase("gp.old", "", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        // SDK state is cleared and the host is set up again, then MainActivity is rebuilt and sent
        // Init before start and resume.
        TestSupport.reset();
        TestSupport.prepareHost();
        ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class).create();
        activity = restarted.get();
        activity.DoAndroidAction("Init", "");
        restarted.start().resume().visible();
        // Waits until two messages end in onSuccess; the checks below then show what happened to
        // each owned purchase.
        waitFor(() -> unityMessages().stream().filter(m -> m.endsWith("data^onSuccess>>success")).count() == 2);
        // The purchase tied to the open order is settled as deal_pay.
        assertEquals("deal_pay", server.orders.get(order).get("paid_by"));
        // gp.old is not settled; the server logs its purchase data with the error GPNotify Time
        // out.
        assertTrue(server.payLogs.stream().anyMatch(l -> "GPNotify Time out".equals(l.get("error"))
                && l.get("purchase_data").contains("gp.old")));
    }

    @Test
    public void amazonPayChecksReceiptAndFulfils() {
        server.addProduct("am.gem", "1.99");
        loggedIn();
        // Without a paid stub PurchasingService reports FAILED, and the app gets code -1 with
        // "purchase FAILED".
        MFSdk.getInstance().OpenPayCenterToAWS(activity, "am.gem", "Gem", 1, "");
        waitUnity("OnFaild^3,-1,purchase FAILED");
        server.addProduct("am.big", "4.99");
        PurchasingService.setNextPurchasePaid(true);
        // With the next purchase paid, AmazonPay for am.big ends in success.
        MFSdk.getInstance().AmazonPay(activity, SdkConfig.uuid, "am.big", "a-3");
        waitUnity("data^onSuccess>>success");
        // verify_amazon shows that the order went through the server's receipt check.
        assertTrue(paidBy("am.big", "verify_amazon"));
        // Log positions are fixed: index 1 is the successful purchase of am.big and index 2 ends
        // with FULFILLED.
        assertEquals("purchase am.big SUCCESSFUL", ShadowLog.getLogsForTag("PurchasingService").get(1).msg);
        assertTrue(ShadowLog.getLogsForTag("PurchasingService").get(2).msg.endsWith(" FULFILLED"));
    }

    @Test
    public void oneStoreSettlesOwnedItemAndBuysAgain() {
        server.addProduct("os.gem", "1.99");
        loggedIn();
        // The first buy is not paid, so it ends with -1 failed and the OneStorePay page finishes.
        MFSdk.getInstance().OpenPayCenterToOneStore(activity, "os.gem", "Gem", 1, "");
        OneStorePay first = open(OneStorePay.class);
        waitUnity("OnFaild^3,-1,failed");
        assertTrue(first.isFinishing());
        // The failed order's id is then made an owned item of os.gem, and the next purchase is set
        // to succeed.
        String owned = first.getIntent().getStringExtra("extraData");
        PurchaseClient.addOwnedPurchase("os.gem", owned);
        PurchaseClient.setNextPurchasePaid(true);
        // The second attempt finds os.gem already owned and buys again after settling it; both
        // orders end with verify_onestore.
        MFSdk.getInstance().OpenPayCenterToOneStore(activity, "os.gem", "Gem", 1, "");
        OneStorePay second = open(OneStorePay.class);
        waitUnity("data^onSuccess>>success");
        assertEquals("verify_onestore", server.orders.get(owned).get("paid_by"));
        assertEquals("verify_onestore", server.orders.get(second.getIntent().getStringExtra("extraData")).get("paid_by"));
        assertTrue(second.isFinishing());
    }

    @Test
    public void oneStoreErrorsEndWithFailure() {
        server.addProduct("os.gem2", "1.99");
        loggedIn();
        // An unknown product fails with the server code 10006.
        MFSdk.getInstance().OpenPayCenterToOneStore(activity, "os.unknown", "Gem", 1, "");
        waitUnity("OnFaild^3,10006,unknown product");
        // An owned item for another product, with an order id the server never issued, is present
        // while os.gem2 is bought; that attempt still fails with -1 and the page closes.
        PurchaseClient.addOwnedPurchase("os.other", "MF99999999");
        MFSdk.getInstance().OpenPayCenterToOneStore(activity, "os.gem2", "Gem", 1, "");
        OneStorePay pay = open(OneStorePay.class);
        waitUnity("OnFaild^3,-1,failed");
        assertTrue(pay.isFinishing());
    }

    /**
     * Records whichever callback fires, so a test can poll the two fields.
     */
    static class Prices implements MFSdk.OnSkuPriceInfoCallback {
        Map<String, String> map;
        Throwable error;

        @Override
        public void onSuccess(Map<String, String> map) {
            this.map = map;
        }

        @Override
        public void onField(Throwable error) {
            this.error = error;
        }
    }

    @Test
    public void skuPricesComeFromStore() {
        BillingClient.addProduct("sku.a", "$0.99");
        BillingClient.addProduct("sku.b", "$1.99");
        loggedIn();
        Prices inapp = new Prices();
        // Only sku.a and sku.b exist in BillingClient, so sku.x is left out and the in-app map
        // holds sku.a alone.
        MFSdk.getInstance().getManageSkuPriceInfo(activity, new ArrayList<>(Arrays.asList("sku.a", "sku.x")), inapp);
        Prices subs = new Prices();
        MFSdk.getInstance().getSubscripSkuPriceInfo(activity, new ArrayList<>(Arrays.asList("sku.a")), subs);
        waitFor(() -> inapp.map != null && subs.map != null);
        assertEquals(Collections.singletonMap("sku.a", "$0.99"), inapp.map);
        // No subscription product was added, so the subscription query yields an empty map and not
        // an error.
        assertTrue(subs.map.isEmpty());
        // With the billing service unavailable, the query fails through onField and no map is
        // delivered.
        BillingClient.setServiceUnavailable(true);
        Prices failed = new Prices();
        MFSdk.getInstance().getManageSkuPriceInfo(activity, new ArrayList<>(Arrays.asList("sku.a")), failed);
        waitFor(() -> failed.error != null);
        assertNull(failed.map);
    }
}
