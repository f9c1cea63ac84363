/*
 * Builds the request parameters for each account server endpoint and posts them through
 * RequestHelper to RemoteRequestUrl.api(name). Every call starts from params(), so app_id is
 * always sent. Typed calls have the answer parsed into a model class, and StringCallback calls
 * receive the raw body. init and the order call write shared static state (NoticeConfig,
 * SdkConfig) before they pass the result on, and updateUser and logEvent send their outcome only
 * to the log. Several calls read the token stored under "token" in preferences and SdkConfig.uuid,
 * so they send whatever the session has stored at call time.
 */
package com.dropbox.mfsdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.callback.RequestCallback;
import com.dropbox.mfsdk.callback.StringCallback;
import com.dropbox.mfsdk.model.InitConfig;
import com.dropbox.mfsdk.model.LoginResponse;
import com.dropbox.mfsdk.model.NoticeConfig;
import com.dropbox.mfsdk.model.OrderResponse;
import com.dropbox.mfsdk.model.PayOrderResponse;
import com.dropbox.mfsdk.model.UserInfo;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.request.RequestHelper;
import com.dropbox.mfsdk.utils.Logger;
import com.dropbox.mfsdk.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls of the account server
 */
public class AccountApi {

    /**
     * Log tag used by the logOnly callbacks.
     */
    private static final String TAG = "AccountApi";

    /**
     * A new map is made on each call, so fields added by one request never leak into another;
     * appId is read from MFSdk.mfContext when the call is made.
     */
    private static Map<String, String> params() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", MFSdk.mfContext.appId);
        return params;
    }

    /**
     * Fetches the init config, fills NoticeConfig and SdkConfig, then reports code 1.
     */
    public static void init() {
        Map<String, String> params = params();
        // Only init also sends the app version.
        params.put("version", MFSdk.mfContext.appVersion);
        RequestHelper.post(RemoteRequestUrl.api("init"), params, JSONObject.class, new RequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // JSONObject.getString returns null for a missing key, so an absent field replaces
                // the "" default with null.
                NoticeConfig.updateNotice = data.getString("update_notice");
                NoticeConfig.message = data.getString("message");
                NoticeConfig.url = data.getString("url");
                NoticeConfig.state = data.getString("state");
                NoticeConfig.gameHubSwitch = data.getString("game_hub_switch");
                NoticeConfig.evaluationSwitch = data.getString("evaluation_switch");
                // getIntValue gives 0 for a missing key, so an absent force_update means no forced
                // update; only the value 1 sets it.
                SdkConfig.forceUpdate = data.getIntValue("force_update") == 1;

                // The same data object is also mapped into InitConfig and kept twice: in the
                // in-memory cache and as a JSON string in preferences. The listener is told only
                // after both writes, so code reacting to code 1 can read cache.get("init").
                InitConfig config = data.toJavaObject(InitConfig.class);
                SdkConfig.cache.put("init", config);
                SdkConfig.preferences.putString("init", JSON.toJSONString(config));
                MFSdk.mfContext.listener.onSuccess(1, "init success");
            }

            @Override
            public void onFaild(int code, String message) {
                // Code 1 marks the init action; code is the error code the request layer reports.
                MFSdk.mfContext.listener.onFaild(1, code, message);
            }
        });
    }

    /**
     * Sends the plain account and password, and the answer is parsed into LoginResponse (token and
     * new flag).
     */
    public static void login(String account, String password, RequestCallback<LoginResponse> cb) {
        Map<String, String> params = params();
        params.put("account", account);
        params.put("password", password);
        RequestHelper.post(RemoteRequestUrl.api("login"), params, LoginResponse.class, cb);
    }

    /**
     * Same answer shape as login, with the email added to the parameters.
     */
    public static void register(String account, String password, String email, RequestCallback<LoginResponse> cb) {
        Map<String, String> params = params();
        params.put("account", account);
        params.put("password", password);
        params.put("email", email);
        RequestHelper.post(RemoteRequestUrl.api("register"), params, LoginResponse.class, cb);
    }

    /**
     * The answer is delivered as a plain String.
     */
    public static void forgotPassword(String email, RequestCallback<String> cb) {
        Map<String, String> params = params();
        params.put("email", email);
        RequestHelper.post(RemoteRequestUrl.api("forgot_password"), params, String.class, cb);
    }

    /**
     * Unlike the other logins, the answer is parsed into UserInfo rather than LoginResponse.
     */
    public static void loginWithToken(String token, RequestCallback<UserInfo> cb) {
        Map<String, String> params = params();
        params.put("token", token);
        RequestHelper.post(RemoteRequestUrl.api("token_login"), params, UserInfo.class, cb);
    }

    /**
     * Logs in by device id alone, with no account or password.
     */
    public static void quickLogin(String deviceId, RequestCallback<LoginResponse> cb) {
        Map<String, String> params = params();
        params.put("device_id", deviceId);
        RequestHelper.post(RemoteRequestUrl.api("quick_login"), params, LoginResponse.class, cb);
    }

    /**
     * The external id goes under fb_id; the answer has the same LoginResponse shape as a password
     * login.
     */
    public static void facebookLogin(String id, String email, String name, RequestCallback<LoginResponse> cb) {
        Map<String, String> params = params();
        params.put("fb_id", id);
        params.put("email", email);
        params.put("name", name);
        RequestHelper.post(RemoteRequestUrl.api("facebook_login"), params, LoginResponse.class, cb);
    }

    /**
     * Same as facebookLogin, except that the id goes under google_id.
     */
    public static void googleSignIn(String id, String email, String name, RequestCallback<LoginResponse> cb) {
        Map<String, String> params = params();
        params.put("google_id", id);
        params.put("email", email);
        params.put("name", name);
        RequestHelper.post(RemoteRequestUrl.api("google_login"), params, LoginResponse.class, cb);
    }

    /**
     * Tells the server the user's game server and role; the outcome is only logged.
     */
    public static void updateUser(String username, String serverId, String serverName, String reset) {
        Map<String, String> params = params();
        // The token comes from preferences through MFSdk.mContext, not from a parameter.
        params.put("token", PreferenceUtils.getInstance(MFSdk.mContext).get("token"));
        params.put("username", username);
        params.put("server_id", serverId);
        params.put("server_name", serverName);
        // The role comes from SdkConfig.role ("" unless set elsewhere), not from the caller.
        params.put("role", SdkConfig.role);
        params.put("reset", reset);
        RequestHelper.post(RemoteRequestUrl.api("update_user"), params, String.class, logOnly("update_user"));
    }

    /**
     * Each argument is put under its key as given, including null (activateApp passes a null ext).
     */
    public static void logEvent(String type, String event, String uuid, String value, String ext) {
        Map<String, String> params = params();
        params.put("type", type);
        params.put("event", event);
        params.put("uuid", uuid);
        params.put("value", value);
        params.put("ext", ext);
        RequestHelper.post(RemoteRequestUrl.api("log_event"), params, String.class, logOnly("log_event"));
    }

    /**
     * Order for the Google store; it goes through the shared createOrder with store "google".
     */
    public static void createOrder(String uuid, String productId, String token, String extInfo,
                                   RequestCallback<OrderResponse> cb) {
        createOrder("google", uuid, productId, token, extInfo, cb);
    }

    /**
     * Same as createOrder, but tagged with store "onestore".
     */
    public static void createOneStoreOrder(String uuid, String productId, String token, String extInfo,
                                           RequestCallback<OrderResponse> cb) {
        createOrder("onestore", uuid, productId, token, extInfo, cb);
    }

    /**
     * The store string picks which store the server books the order for; the caller's callback is
     * wrapped so the price can be recorded first.
     */
    private static void createOrder(String store, String uuid, String productId, String token, String extInfo,
                                    final RequestCallback<OrderResponse> cb) {
        Map<String, String> params = params();
        params.put("uuid", uuid);
        params.put("token", token);
        params.put("product_id", productId);
        params.put("ext_info", extInfo);
        params.put("store", store);
        RequestHelper.post(RemoteRequestUrl.api("create_order"), params, OrderResponse.class, new RequestCallback<OrderResponse>() {
            @Override
            public void onSuccess(OrderResponse response) {
                // The price is stored before the caller hears of success, e.g. "0.99" replaces the
                // default "0". On failure the price from any earlier order stays.
                SdkConfig.price = response.price;
                cb.onSuccess(response);
            }

            @Override
            public void onFaild(int code, String message) {
                cb.onFaild(code, message);
            }
        });
    }

    /**
     * Uses the session's SdkConfig.uuid and the stored token, not parameters.
     */
    public static void getPayOrder(RequestCallback<PayOrderResponse> cb) {
        Map<String, String> params = params();
        params.put("uuid", SdkConfig.uuid);
        params.put("token", PreferenceUtils.getInstance(MFSdk.mContext).get("token"));
        RequestHelper.post(RemoteRequestUrl.api("pay_order"), params, PayOrderResponse.class, cb);
    }

    /**
     * The count comes back as the raw body string.
     */
    public static void getMessageCount(StringCallback cb) {
        Map<String, String> params = params();
        params.put("uuid", SdkConfig.uuid);
        params.put("token", PreferenceUtils.getInstance(MFSdk.mContext).get("token"));
        RequestHelper.post(RemoteRequestUrl.api("message_count"), params, cb);
    }

    /**
     * Sends the store's purchase JSON and signature together with the server's order id.
     */
    public static void dealPay(String purchaseJson, String signature, String orderId, StringCallback cb) {
        Map<String, String> params = params();
        params.put("purchase_data", purchaseJson);
        params.put("signature", signature);
        params.put("order_id", orderId);
        RequestHelper.post(RemoteRequestUrl.api("deal_pay"), params, cb);
    }

    public static void uploadPayLog(String purchaseJson, String signature, String orderId, long purchaseTime,
                                    String error, StringCallback cb) {
        Map<String, String> params = params();
        params.put("purchase_data", purchaseJson);
        params.put("signature", signature);
        params.put("order_id", orderId);
        // The purchase time is sent as its decimal digits, e.g. 1500 becomes "1500".
        params.put("purchase_time", String.valueOf(purchaseTime));
        params.put("error", error);
        RequestHelper.post(RemoteRequestUrl.api("upload_pay_log"), params, cb);
    }

    /** Has a OneStore purchase checked; the developer payload is the order id. */
    public static void verifyPurchase(String purchaseData, String signature, String developerPayload,
                                      StringCallback cb) {
        // The developer payload is forwarded unchanged under developer_payload.
        Map<String, String> params = params();
        params.put("purchase_data", purchaseData);
        params.put("signature", signature);
        params.put("developer_payload", developerPayload);
        RequestHelper.post(RemoteRequestUrl.api("verify_onestore"), params, cb);
    }

    /** Has an Amazon receipt checked for the order. */
    public static void verifyAmazonReceipt(String receiptId, String amazonUserId, String orderId, StringCallback cb) {
        // The store user id is sent under the key user_id.
        Map<String, String> params = params();
        params.put("receipt_id", receiptId);
        params.put("user_id", amazonUserId);
        params.put("order_id", orderId);
        RequestHelper.post(RemoteRequestUrl.api("verify_amazon"), params, cb);
    }

    /**
     * Both outcomes are only logged under TAG, prefixed with name; e.g. name "log_event", code 2,
     * message "x" gives "log_event failed 2: x".
     */
    private static RequestCallback<String> logOnly(final String name) {
        return new RequestCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Logger.d(TAG, name + ": " + response);
            }

            @Override
            public void onFaild(int code, String message) {
                Logger.d(TAG, name + " failed " + code + ": " + message);
            }
        };
    }
}
