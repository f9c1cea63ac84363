/*
 * Exercises the SDK's floating button, in-app pages, update notices, game hub, review dialog,
 * permission flow, analytics forwarding and settings under Robolectric. Each test drives the MFSdk
 * instance against the base class's activity and fake server. SDK callbacks land in one Recorder,
 * which appends a string per call to the calls list, so a test can assert the exact order of
 * outcomes. Helpers resolve views by resource name, idle the main looper so posted work and
 * activity starts become visible, and build the next started activity to inspect it. The @After
 * method resets the flags the tests change and nulls ContentDialog's static instance by
 * reflection.
 */
package com.dropbox.mfsdk;

import static android.Manifest.permission.RECORD_AUDIO;
import static com.dropbox.mfsdk.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.webkit.WebChromeClient;
import android.widget.*;

import com.android.billingclient.api.BillingClient;
import com.dropbox.mfsdk.enums.MFHostType;
import com.dropbox.mfsdk.floatwindow.FloatButtonView;
import com.dropbox.mfsdk.google.GPBridgeActivity;
import com.dropbox.mfsdk.utils.PreferenceUtils;
import com.dropbox.mfsdk.view.*;
import com.valnero.socen.MainActivity;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.net.*;
import java.time.Duration;
import java.util.*;


public class SdkFeaturesTest extends TestSupport {

    /**
     * Taken from MFSdk.getInstance() before each test; settings applied to it are undone in
     * restoreSettings.
     */
    private MFSdk sdk;
    /**
     * Ordered record of callback outcomes written by Recorder; tests compare it with a whole
     * expected list, so an extra or reordered callback fails the assertion.
     */
    private final List<Object> calls = new ArrayList<>();
    private final Recorder rec = new Recorder();

    /**
     * One object acting as game-hub, review-dialog and permission listener at once; onFailed joins
     * status and message with a space, so 300 and "Please init first!" are recorded as "300 Please
     * init first!".
     */
    private class Recorder implements MFSdk.OnOpenGameHubListener, OnEvaluationDialogClickListener, MFSdk.OnPermissionListener {
        public void onSuccess() { calls.add("success"); }
        public void onFailed(int s, String m) { calls.add(s + " " + m); }
        public void onEvaluat() { calls.add("evaluat"); }
        public void onFeedback() { calls.add("feedback"); }
        public void onCancel() { calls.add("cancel"); }
        public void onUnopened() { calls.add("unopened"); }
        public void onPermissionGranted() { calls.add("granted"); }
        public void onPermissionDenied() { calls.add("denied"); }
    }

    @Before
    public void takeSdk() {
        sdk = MFSdk.getInstance();
    }

    /**
     * Returns the SDK flags this class changes to the values the tests start from, resets the
     * billing fake, and sets ContentDialog's static instance field to null so it starts empty in
     * the next test.
     */
    @After
    public void restoreSettings() throws Exception {
        sdk.setSingleActivity(false);
        sdk.setIsNeedHideFloatButton(false);
        sdk.setStatistics(true);
        sdk.setDebug(false);
        sdk.setEnv(MFHostType.RELEASE);
        sdk.setTwCkeck(false);
        sdk.setKoLocal(false);
        sdk.setChessClass(false);
        sdk.setLogo(0);
        sdk.setIsNeedHideNav(true);
        sdk.setDebugLog(false);
        BillingClient.reset();
        Field dialog = ContentDialog.class.getDeclaredField("instance");
        dialog.setAccessible(true);
        dialog.set(null, null);
    }

    /**
     * Tests that need a logged-in session call this: init, then Login3, then wait until
     * SdkConfig.loggedIn is true.
     */
    private void login() {
        init();
        sdk.Login3(activity);
        waitFor(() -> SdkConfig.loggedIn);
    }

    /**
     * Idles the main looper first so starts posted to it are recorded, then pops the next started
     * intent, or null if there is none; because it pops, a second call returns the following
     * start.
     */
    private Intent started() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until some start is recorded, then builds the target activity from that intent and
     * runs it through setup() so its views and extras can be inspected.
     */
    private <T extends Activity> T open(Class<T> type) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(type, started()).setup().get();
    }

    /**
     * Looks up a resource id by name in the app package; the result is 0 when nothing matches.
     */
    private int res(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    /**
     * Accepts a View, Dialog or Activity root; any other object is cast to Activity and throws
     * ClassCastException.
     */
    private View find(Object root, String id) {
        int i = res(id, "id");
        return root instanceof View ? ((View) root).findViewById(i) : root instanceof Dialog ? ((Dialog) root).findViewById(i) : ((Activity) root).findViewById(i);
    }

    private String text(Object root, String id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    /**
     * Scans the views added to the window manager for a FloatButtonView; null means the button is
     * not attached as a window right now.
     */
    private View floatButton() {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) if (view instanceof FloatButtonView) return view;
        return null;
    }

    /**
     * Reads an ImageView's drawable, or otherwise treats the view as a TextView and takes its top
     * compound drawable (index 1 of left, top, right, bottom), returning the resource id that
     * drawable was created from.
     */
    private static int drawableOf(View view) {
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : ((TextView) view).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    /**
     * Messages logged under one tag, in logging order; the analytics fakes' output is checked
     * through these strings.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).toList();
    }

    @Test
    public void floatShowsWhileLoggedInAndInFront() {
        init();
        assertNull(floatButton());
        sdk.Login3(activity);
        waitFor(() -> floatButton() != null);
        assertEquals(res("mf_float_user_center", "drawable"), drawableOf(find(floatButton(), "float_user_center")));
        controller.pause();
        assertNull(floatButton());
        controller.resume();
        assertNotNull(floatButton());
        sdk.ForceUpdate(activity);
        assertNull(floatButton());
        ShadowDialog.getLatestDialog().dismiss();
        assertNotNull(floatButton());
        activity.DoAndroidAction("LoginOut", "");
        waitFor(() -> floatButton() == null);
    }

    @Test
    public void singleActivityFloatUsesIconsAndMenu() {
        sdk.setSingleActivity(true);
        sdk.setResId(res("logo_billion", "drawable"), res("chess_logo", "drawable"));
        login();
        View button = TestSupport.first(activity.getWindow().getDecorView(), FloatButtonView.class);
        assertEquals(res("chess_logo", "drawable"), drawableOf(find(button, "float_user_center")));
        assertEquals(res("logo_billion", "drawable"), drawableOf(find(button, "float_fs")));
        find(button, "float_button").performClick();
        assertEquals(View.VISIBLE, find(button, "float_menu").getVisibility());
        find(button, "float_fs").performClick();
        Intent page = started();
        // Clicking fs in the open menu starts a page with V extra 102 and R extra "fs".
        assertEquals(asList(102, "fs"), asList(page.getIntExtra("V", 0), page.getStringExtra("R")));
    }

    @Test
    public void floatStaysHiddenWhenAsked() {
        sdk.setIsNeedHideFloatButton(true);
        login();
        assertNull(floatButton());
    }

    @Test
    public void floatPagesOpenOnlyWhenLoggedIn() throws Exception {
        init();
        sdk.openFeedback(activity);
        assertNull(started());
        sdk.Login3(activity);
        waitFor(() -> SdkConfig.loggedIn);
        sdk.openFs(activity);
        assertEquals("fs", started().getStringExtra("R"));
        sdk.openFeedback(activity);
        MFActivity page = open(MFActivity.class);
        String url = shadowOf(TestSupport.first(page.getWindow().getDecorView(), MFWebView.class)).getLastLoadedUrl();
        assertTrue(url.endsWith("/web/float/feedback?app_id=YOUR_GAME_ID&uuid=" + SdkConfig.uuid
                + "&token=" + PreferenceUtils.getInstance(activity).get("token")));
        assertEquals(200, TestSupport.status(url));
    }

    @Test
    public void messageDotFollowsServer() {
        login();
        View dot = find(floatButton(), "float_dot");
        assertNotEquals(View.VISIBLE, dot.getVisibility());
        // Once the server holds a message for this uuid, the looper clock is advanced one second
        // so delayed tasks due in that window run; the test then waits for the dot to become
        // visible.
        server.addMessage(SdkConfig.uuid);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
    }

    /**
     * Makes init return a forced update notice with the given url and state, triggers Login,
     * checks that nothing started and that the dialog shows the message, then presses its confirm
     * button and returns the dialog.
     */
    private Dialog notice(String url, String state) {
        server.initConfig.putAll(Map.of("update_notice", "1.1", "force_update", 1, "message", "Please update", "url", url, "state", state));
        init();
        activity.DoAndroidAction("Login", "");
        assertNull(started());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please update", text(dialog, "modle_notice"));
        find(dialog, "notice_suer").performClick();
        return dialog;
    }

    @Test
    public void forceUpdateNoticeOpensUrl() {
        Dialog dialog = notice("market://details?id=com.valnero.socen", "on");
        assertEquals("market://details?id=com.valnero.socen", started().getDataString());
        assertTrue(dialog.isShowing());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertSame(activity, ((ContextWrapper) notice("market://details?id=com.valnero.socen", "on").getContext()).getBaseContext());
    }

    @Test
    public void forceUpdateNoticeWithoutUrlCloses() {
        assertFalse(notice("", "on").isShowing());
        assertNull(started());
        assertFalse(notice("", "off").isShowing());
        assertEquals(101, started().getIntExtra("V", 0));
    }

    @Test
    public void gameHubOpens() {
        login();
        sdk.updateUserInfo("7", "Server7", "Hero", false);
        sdk.openGameHub(activity, rec);
        Intent hub = started();
        assertEquals(105, hub.getIntExtra("V", 0));
        assertTrue(hub.getStringExtra("R").endsWith("/web/game_hub?app_id=YOUR_GAME_ID&app_name=Socen&sname=Server7&role=Hero&uid=" + SdkConfig.uuid + "&username=" + SdkConfig.username));
        assertEquals(asList("success"), calls);
    }

    @Test
    public void gameHubRefusals() {
        server.initConfig.put("game_hub_switch", "0");
        sdk.openGameHub(activity, rec);
        init();
        sdk.openGameHub(activity, rec);
        sdk.Login3(activity);
        waitFor(() -> SdkConfig.loggedIn);
        sdk.openGameHub(activity, rec);
        assertEquals(asList("300 Please init first!", "301 Please login first!", "302 " + activity.getString(res("warn_notice", "string"))), calls);
        assertNull(started());
    }

    /**
     * Shows the review dialog with a null second argument and this class's texts, then returns the
     * latest dialog, which is the one just shown.
     */
    private Dialog review() {
        sdk.showEvaluationDialog(activity, null, "Enjoying it?", "Great", "Meh", "Later", rec);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void reviewGoodOpensStore() {
        login();
        Dialog dialog = review();
        assertEquals(asList("Enjoying it?", "Great", "Meh", "Later"),
                asList(text(dialog, "tv_title"), text(dialog, "btn_good"), text(dialog, "btn_bad"), text(dialog, "btn_close")));
        find(dialog, "btn_good").performClick();
        Intent store = started();
        assertEquals(asList("market://details?id=com.valnero.socen", "com.android.vending"), asList(store.getDataString(), store.getPackage()));
        assertEquals(asList("evaluat"), calls);
    }

    @Test
    public void reviewBadAndClose() {
        login();
        find(review(), "btn_bad").performClick();
        assertEquals("feedback", started().getStringExtra("R"));
        find(review(), "btn_close").performClick();
        assertNull(started());
        assertEquals(asList("feedback", "cancel"), calls);
    }

    @Test
    public void reviewSwitchedOff() {
        server.initConfig.put("evaluation_switch", "0");
        login();
        assertFalse(review() instanceof EvaluationDialog);
        assertEquals(asList("unopened"), calls);
    }

    @Test
    public void facebookLinkUsesAppWhenInstalled() {
        String url = "https://www.facebook.com/valnero";
        sdk.RequestOpenFaceBook(activity, url);
        assertEquals(url, started().getDataString());
        shadowOf(activity.getPackageManager()).addPackage("com.facebook.katana");
        sdk.RequestOpenFaceBook(activity, url);
        assertEquals("fb://facewebmodal/f?href=" + url, started().getDataString());
    }

    /**
     * Opens the permission screen the SDK started and checks that it asked for RECORD_AUDIO. It
     * then feeds request code 1002 with the given result (0 granted, -1 denied, as in
     * PackageManager) and expects the screen to finish.
     */
    private void answer(int result) {
        RequestPermissionActivity screen = open(RequestPermissionActivity.class);
        assertEquals(RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1002, new String[]{RECORD_AUDIO}, new int[]{result});
        assertTrue(screen.isFinishing());
        idle();
    }

    @Test
    public void permissionsGranted() {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        sdk.requestPermissions(activity, rec, android.Manifest.permission.CAMERA);
        assertEquals(asList("granted"), calls);
        sdk.requestPermissions(activity, rec, RECORD_AUDIO);
        answer(0);
        assertEquals(asList("granted", "granted"), calls);
    }

    @Test
    public void deniedPermissionAsksAgainOrGivesUp() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        sdk.requestPermissionsWithDialog(activity, "Needed to talk", rec, RECORD_AUDIO);
        answer(-1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Needed to talk", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer(-1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(asList("denied"), calls);
    }

    @Test
    public void permissionDeniedForGoodOpensSettings() {
        sdk.requestPermissions(activity, rec, RECORD_AUDIO);
        answer(-1);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(asList(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.valnero.socen"),
                asList(settings.getAction(), settings.getDataString()));
        assertTrue(calls.isEmpty());
    }

    /**
     * Event names from trackEvent lines under the AppsFlyerLib tag, taken as the second
     * space-separated word; "trackEvent level_up x" yields "level_up".
     */
    private List<String> tracked() {
        return logs("AppsFlyerLib").stream().filter(line -> line.startsWith("trackEvent ")).map(line -> line.split(" ")[1]).toList();
    }

    @Test
    public void eventsReachAnalyticsUntilTurnedOff() {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.dropbox.mfsdk.AF_DEV_KEY", "game-af-key");
        sdk.AppInit(activity.getApplication(), "USD");
        assertTrue(logs("AppsFlyerLib").contains("startTracking game-af-key"));
        init();
        sdk.ActiveApp(activity, "2200");
        sdk.tutorialCompletionEvent(activity);
        activity.DoAndroidAction("LogEvent", "level_up");
        waitFor(() -> server.events.stream().anyMatch(e -> "level_up".equals(e.get("event"))));
        assertEquals(asList("activate", "activate", "tutorial_completed", "level_up"), tracked());
        assertTrue(logs("FirebaseAnalytics").contains("logEvent activate {cid=2200}"));
        assertTrue(logs("AppEventsLogger").get(3).startsWith("logEvent level_up"));
        sdk.setStatistics(false);
        sdk.ActiveApp(activity, "3300");
        sdk.tutorialCompletionEvent(activity);
        activity.DoAndroidAction("LogEvent", "quiet");
        idle();
        assertEquals(4, tracked().size());
    }

    @Test
    public void loginFunnelAndPurchaseReachAnalytics() {
        init();
        activity.DoAndroidAction("Login", "");
        MFActivity screen = open(MFActivity.class);
        find(screen, "login_more_fun").performClick();
        find(screen, "account_login_visitor").performClick();
        waitFor(() -> SdkConfig.loggedIn);
        server.addProduct("gem5", "1.99");
        BillingClient.addProduct("gem5", "1.99");
        BillingClient.setNextPurchasePaid(true);
        sdk.OpenPayCenterToGoogleBilling(activity, "gem5", "Gem", 1, "");
        open(GPBridgeActivity.class);
        waitFor(() -> tracked().contains("purchase"));
        assertEquals(asList("activate", "login_page_shown", "login_clicked", "new_account", "login_success", "purchase"), tracked());
        assertTrue(logs("FirebaseAnalytics").get(5).startsWith("logEvent purchase {amount=1.99, currency=USD, order_id=MF"));
    }

    @Test
    public void settingsChangeServerPath() {
        sdk.setDebug(true);
        sdk.setEnv(MFHostType.TEST);
        sdk.setTwCkeck(true);
        sdk.setKoLocal(true);
        sdk.setDebugLog(true);
        init();
        waitFor(() -> "test/debug/tw/ko/".equals(server.getLastPrefix()));
        activity.DoAndroidAction("LogEvent", "checked");
        sdk.updateUserInfo("1", "S1", "R1", false);
        waitFor(() -> !logs("AccountApi").isEmpty());
        assertEquals(1, tracked().size());
    }

    @Test
    public void chessBrandingAndLogo() {
        sdk.setChessClass(true);
        init();
        activity.DoAndroidAction("Login", "");
        MFActivity screen = open(MFActivity.class);
        assertEquals(activity.getString(res("mf_billion_login", "string")), text(screen, "login_my_content"));
        assertEquals(res("logo_billion", "drawable"), drawableOf(find(screen, "login_my_logo")));
        assertEquals(sdk.getSdkVersionName(), text(screen, "version"));
        find(screen, "login_more_fun").performClick();
        assertEquals(res("chess_logo", "drawable"), drawableOf(find(screen, "mf_logo")));
        int logo = res("mf_logo_default", "drawable");
        sdk.setLogo(logo);
        find(screen, "back").performClick();
        find(screen, "login_more_fun").performClick();
        assertEquals(logo, drawableOf(find(screen, "mf_logo")));
    }

    @Test
    public void hideNavOnlyWhenAsked() {
        View decor = activity.getWindow().getDecorView();
        sdk.hideNav(activity);
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        decor.setSystemUiVisibility(0);
        sdk.setIsNeedHideNav(false);
        sdk.hideNav(activity);
        assertEquals(0, decor.getSystemUiVisibility());
    }

    @Test
    public void fileChooserResult() {
        login();
        sdk.openUserCenter();
        MFActivity page = open(MFActivity.class);
        MFWebView web = TestSupport.first(page.getWindow().getDecorView(), MFWebView.class);
        // Minimal chooser params in open mode whose intent is a plain ACTION_GET_CONTENT.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        List<String> expected = new ArrayList<>();
        for (int step = 0; step < 3; step++) {
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, values -> calls.add(Arrays.toString(values)), params);
            Intent data = step == 0 ? new Intent().setData(Uri.parse("content://media/7")) : null;
            expected.add(step == 0 ? "[content://media/7]" : step == 1 ? "[" + MFWebView.cameraPhotoPath + "]" : "null");
            shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, step < 2 ? -1 : 0, data);
        }
        assertEquals(expected, calls);
    }
}
