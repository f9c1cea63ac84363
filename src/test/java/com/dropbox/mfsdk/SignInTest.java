/*
 * Drives the SDK's sign-in screens end to end under Robolectric. Tests open the login options page
 * through the Login action and click and type into its views by resource name. They read the
 * outcome from the messages in unityMessages(), the fake server's user records, the stored token
 * and toasts. Helpers register accounts directly through AccountApi and call the web pages'
 * Morefun JavaScript interface by reflection, and the Facebook and Google test accounts set by
 * some tests are cleared after each test.
 */
package com.dropbox.mfsdk;

import static com.dropbox.mfsdk.TestSupport.unityMessages;
import static com.dropbox.mfsdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.callback.RequestCallback;
import com.dropbox.mfsdk.model.LoginResponse;
import com.dropbox.mfsdk.utils.PreferenceUtils;
import com.dropbox.mfsdk.view.MFActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.util.Map;


public class SignInTest extends TestSupport {

    /**
     * Prefix stripped from each checked message, leaving the action name, a caret and the payload.
     */
    private static final String U = "AndroidInterface.DoUnityAction: ";

    @After
    public void forgetAccounts() {
        LoginManager.setTestAccount(null, null, null);
        Auth.GoogleSignInApi.setSignedInAccount(null, null, null);
    }

    /**
     * Sends the Login action, waits for the SDK to start an activity, and builds MFActivity from
     * that intent so its views are live.
     */
    private MFActivity options() {
        activity.DoAndroidAction("Login", "");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MFActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static View find(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    /**
     * Idles the main looper after the click so work the handler posts has run before the test
     * asserts.
     */
    private static void click(Activity a, String id) {
        find(a, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, String id, String text) {
        ((EditText) find(a, id)).setText(text);
    }

    /**
     * Waits for a LoginBackInfo message and returns the payload of the latest one, which tests
     * treat as the user's uuid; the 14 skipped after the prefix is the length of "LoginBackInfo^".
     */
    private static String login() {
        waitFor(() -> unityMessages().stream().anyMatch(m -> m.startsWith(U + "LoginBackInfo^")));
        return unityMessages().stream().filter(m -> m.startsWith(U + "LoginBackInfo^")).reduce((a, b) -> b).get().substring(U.length() + 14);
    }

    /**
     * Waits until the latest toast has exactly this text, then returns it so calls can be used as
     * statements.
     */
    private static String toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        return text;
    }

    private String token() {
        return PreferenceUtils.getInstance(activity).get("token");
    }

    /**
     * Creates an account directly through AccountApi and waits for either callback; a failure also
     * ends the wait, so the helper itself asserts nothing.
     */
    private static void register(String account, String password, String email) {
        boolean[] done = {false};
        AccountApi.register(account, password, email, new RequestCallback<LoginResponse>() {
            public void onSuccess(LoginResponse response) {
                done[0] = true;
            }

            public void onFaild(int code, String message) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /**
     * Calls a method with three String parameters declared on the web view's Morefun object;
     * setAccessible lets non-public ones be reached, and exactly three args must be passed.
     */
    private static void bridge(WebView w, String method, String... args) throws Exception {
        Object o = shadowOf(w).getJavascriptInterface("Morefun");
        Method m = o.getClass().getDeclaredMethod(method, String.class, String.class, String.class);
        m.setAccessible(true);
        m.invoke(o, (Object[]) args);
    }

    /**
     * True when a window-manager view contains float_button, meaning the floating button is
     * attached as a window.
     */
    private boolean floatShown() {
        int id = activity.getResources().getIdentifier("float_button", "id", activity.getPackageName());
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews().stream().anyMatch(v -> v.findViewById(id) != null);
    }

    @Test
    public void optionsShowGoogleOnlyForGooglePortalAndMoreOpensAccountLogin() {
        server.initConfig.put("login_portal", "facebook");
        init();
        MFActivity mf = options();
        assertEquals(View.GONE, find(mf, "login_google").getVisibility());
        click(mf, "login_more_fun");
        assertNotNull(find(mf, "password"));
        assertEquals(View.GONE, find(mf, "account_login_google").getVisibility());
    }

    @Test
    public void visitorButtonsKeepOneAccountPerDevice() {
        init();
        MFActivity mf = options();
        click(mf, "login_visitor");
        assertTrue(mf.isFinishing());
        String uuid = login();
        JSONObject user = JSON.parseObject(unityMessages().stream().filter(m -> m.startsWith(U + "data^onSuccess>>{")).findFirst().get().substring(U.length() + 16));
        assertEquals("guest" + uuid, user.getString("username"));
        assertEquals(token(), user.getString("token"));
        MFSdk.getInstance().Logout(activity);
        waitFor(() -> unityMessages().contains(U + "LoginOutBackInfo^"));
        mf = options();
        click(mf, "login_more_fun");
        click(mf, "account_login_visitor");
        waitFor(() -> unityMessages().stream().filter(m -> m.equals(U + "LoginBackInfo^" + uuid)).count() == 2);
        assertEquals(1, ShadowLog.getLogsForTag("AppsFlyerLib").stream().filter(l -> l.msg.startsWith("trackEvent new_account")).count());
    }

    @Test
    public void accountLoginSavesTokenAndRefillsEncryptedCredentials() {
        init();
        register("ann", "pw1", "ann@x.io");
        MFActivity mf = options();
        click(mf, "login_more_fun");
        type(mf, "account", "ann");
        type(mf, "password", "pw1");
        click(mf, "login");
        String uuid = login();
        assertEquals("ann", server.users.get(uuid).get("username"));
        assertNotNull(token());
        SharedPreferences info = activity.getSharedPreferences("info", Context.MODE_PRIVATE);
        assertFalse(info.getString("sharep", "ann").contains("ann"));
        assertFalse(info.getString("sharep1", "pw1").contains("pw1"));
        mf = Robolectric.buildActivity(MFActivity.class, new Intent(activity, MFActivity.class).putExtra("V", 101)).setup().get();
        click(mf, "login_more_fun");
        assertEquals("ann", ((EditText) find(mf, "account")).getText().toString());
        assertEquals("pw1", ((EditText) find(mf, "password")).getText().toString());
    }

    @Test
    public void wrongPasswordReports204WithServerMessage() {
        init();
        register("bea", "pw1", "bea@x.io");
        MFActivity mf = options();
        click(mf, "login_more_fun");
        type(mf, "account", "bea");
        type(mf, "password", "bad");
        click(mf, "login");
        waitFor(() -> unityMessages().contains(U + "OnFaild^2,204,wrong account or password"));
        toast("wrong account or password");
        assertNull(token());
        assertFalse(mf.isFinishing());
    }

    @Test
    public void signUpRegistersAndLogsIn() {
        init();
        MFActivity mf = options();
        click(mf, "login_more_fun");
        click(mf, "sign_up");
        type(mf, "account", "cid");
        type(mf, "password", "pw2");
        type(mf, "email", "cid@x.io");
        click(mf, "sign_up");
        String uuid = login();
        assertEquals("cid@x.io", server.users.get(uuid).get("email"));
        assertTrue(mf.isFinishing());
    }

    @Test
    public void takenNameShowsMessageAndSavesNothing() {
        init();
        register("dan", "pw1", "dan@x.io");
        MFActivity mf = options();
        click(mf, "login_more_fun");
        click(mf, "sign_up");
        type(mf, "account", "dan");
        type(mf, "password", "pw3");
        type(mf, "email", "other@x.io");
        click(mf, "sign_up");
        toast("account already exists");
        assertNull(token());
        assertNull(activity.getSharedPreferences("info", Context.MODE_PRIVATE).getString("sharep", null));
        assertFalse(mf.isFinishing());
    }

    @Test
    public void forgotPasswordAcceptsKnownEmailOnly() {
        init();
        register("eve", "pw1", "eve@x.io");
        MFActivity mf = options();
        click(mf, "login_more_fun");
        click(mf, "forgot_psw");
        type(mf, "email", "nobody@x.io");
        click(mf, "find_psw");
        toast("email not found");
        assertNotNull(find(mf, "find_psw"));
        type(mf, "email", "eve@x.io");
        click(mf, "find_psw");
        toast(mf.getString(mf.getResources().getIdentifier("mf_send_email_success", "string", mf.getPackageName())));
        assertNotNull(find(mf, "password"));
    }

    @Test
    public void unknownTokenReports204AndOpensLoginScreen() {
        PreferenceUtils.getInstance(activity).putString("token", "nope");
        init();
        MFActivity mf = options();
        assertTrue(unityMessages().contains(U + "OnFaild^2,204,invalid token"));
        assertNotNull(find(mf, "login_visitor"));
    }

    @Test
    public void facebookWebPageLogsInThroughServer() throws Exception {
        init();
        MFActivity mf = options();
        click(mf, "login_facebook");
        WebView w = TestSupport.first(mf.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("/web/facebook_login?app_id=YOUR_GAME_ID"));
        bridge(w, "FB_Login", "fb1", "fay@x.io", "Fay");
        assertEquals("Fay", server.users.get(login()).get("username"));
        assertTrue(mf.isFinishing());
    }

    @Test
    public void backOnWebLoginPageReportsFail() {
        init();
        MFActivity mf = options();
        click(mf, "login_facebook");
        click(mf, "back");
        waitFor(() -> unityMessages().contains(U + "OnFaild^2,106,{\"status\":\"fail\"}"));
        assertTrue(mf.isFinishing());
    }

    @Test
    public void facebookSdkLogsInThroughServer() {
        server.initConfig.put("facebook_auth", 1);
        LoginManager.setTestAccount("fb2", "gus@x.io", "Gus");
        init();
        click(options(), "login_facebook");
        Map<String, String> user = server.users.get(login());
        assertEquals("Gus", user.get("username"));
        assertEquals("gus@x.io", user.get("email"));
    }

    @Test
    public void googleWebPageLogsInThroughServer() throws Exception {
        init();
        MFActivity mf = options();
        assertEquals(View.VISIBLE, find(mf, "login_google").getVisibility());
        click(mf, "login_google");
        WebView w = TestSupport.first(mf.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("/web/google_login"));
        bridge(w, "GG_Login", "gg1", "hal@x.io", "Hal");
        assertEquals("Hal", server.users.get(login()).get("username"));
    }

    @Test
    public void googleSdkSignInLogsInThroughServerUnlessCancelled() {
        server.initConfig.put("google_auth", 1);
        Auth.GoogleSignInApi.setSignedInAccount("gg2", "ida@x.io", "Ida");
        init();
        MFActivity mf = options();
        click(mf, "login_google");
        shadowOf(mf).receiveResult(shadowOf(mf).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(mf.isFinishing());
        click(mf, "login_google");
        ShadowActivity.IntentForResult started = shadowOf(mf).getNextStartedActivityForResult();
        assertEquals(1009, started.requestCode);
        shadowOf(mf).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Ida", server.users.get(login()).get("username"));
    }

    @Test
    public void logoutClearsCookiesAndHidesFloat() {
        init();
        MFSdk.getInstance().Login3(activity);
        login();
        assertTrue(floatShown());
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "s=1");
        MFSdk.getInstance().Logout(activity);
        waitFor(() -> unityMessages().contains(U + "LoginOutBackInfo^"));
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        assertFalse(floatShown());
    }

    @Test
    public void updateUserInfoRecordsServerAndRole() {
        init();
        MFSdk.getInstance().Login3(activity);
        Map<String, String> user = server.users.get(login());
        MFSdk.getInstance().updateUserInfo("s1", "One", "Knight", true);
        waitFor(() -> "Knight".equals(user.get("role")));
        assertEquals("s1", user.get("server_id"));
        assertEquals("One", user.get("server_name"));
        assertEquals("1", user.get("reset"));
    }

    @Test
    public void callsBeforeInitOnlyToast() {
        PreferenceUtils.getInstance(activity).putString("token", "kept");
        MFSdk.getInstance().Login(activity);
        assertEquals("Please init first!", ShadowToast.getTextOfLatestToast());
        MFSdk.getInstance().Logout(activity);
        assertEquals(2, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("kept", token());
        assertTrue(unityMessages().isEmpty());
    }
}
