/*
 * Gives Robolectric tests a shared harness around the local AccountServer and the demo's
 * MainActivity. Once per test class it starts the server on port 18765 and copies its initConfig.
 * Before each test it grants storage permissions, makes FloatViewService bindable and drives a new
 * MainActivity through setup. After each test it waits for the SDK's request executor and the main
 * looper to go quiet, clears static SDK fields by reflection and writes the copied config back.
 */
package com.dropbox.mfsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dropbox.mfsdk.floatwindow.FloatViewService;
import com.dropbox.mfsdk.google.BillingManager;
import com.dropbox.mfsdk.request.RequestHelper;
import com.valnero.socen.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;

/**
 * Steps the tests share: the stand-in server, the demo launched with the host's part (permissions,
 * service binding), waiting, and a fresh SDK for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    protected static AccountServer server;
    private static Map<String, Object> config;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startTestServer() {
        server = startServer();
        config = new HashMap<>(server.initConfig);
    }

    @AfterClass
    public static void stopTestServer() {
        server.stop();
    }

    @Before
    public void launchDemo() {
        prepareHost();
        // setup() runs create, start and resume, so the permissions and binding from prepareHost
        // are already in place when MainActivity's callbacks run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void forgetSdk() throws Exception {
        reset();
        // reset has already waited for pending requests. putAll rewrites every key of the
        // snapshot, but a key that a test added and the snapshot lacks stays in the map.
        server.initConfig.putAll(config);
    }

    /** The game's Init, until the SDK reports it done. */
    protected void init() {
        activity.DoAndroidAction("Init", "");
        // The whole log line must match, so the InitBackInfo payload after the caret must be
        // empty.
        waitFor(() -> unityMessages().contains("AndroidInterface.DoUnityAction: InitBackInfo^"));
    }

    public static AccountServer startServer() {
        AccountServer server = new AccountServer(18765, "YOUR_GAME_ID", "YOUR_APP_KEY");
        server.start();
        return server;
    }

    /** What the host does before the game starts: storage granted, the float service bindable. */
    public static void prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A bindService call for FloatViewService's component then receives the binder of a
        // service that Robolectric created here; onBind gets a null intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatViewService.class),
                Robolectric.buildService(FloatViewService.class).create().get().onBind(null));
    }

    /** Runs the main looper until the condition holds; server answers arrive from a worker thread. */
    public static void waitFor(BooleanSupplier condition) {
        // The 10 s deadline is by wall clock, and the condition is still checked once after the
        // last idle before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs every task queued on the main looper, including ones posted from other
            // threads, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of that type in the tree. */
    public static <T> T first(View view, Class<T> type) {
        // The search is depth-first, parent before children, in child order. A view that is not a
        // ViewGroup skips the loop, and null means no match anywhere below. For a root holding a
        // TextView then a Button, a search for Button gets null from the TextView and then returns
        // the Button.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The HTTP status a GET of the page gets. */
    public static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            // getResponseCode sends the GET and returns 404 or 500 as a number; a refused
            // connection, or a timeout after 5 s, throws instead.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** What the game received through UnityPlayer.UnitySendMessage. */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) messages.add(item.msg);
        return messages;
    }

    /** Forgets the SDK's process-wide state, as a new process would. */
    public static void reset() throws Exception {
        Field executor = RequestHelper.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) executor.get(null);
        // No running task, an empty queue and an idle looper are all required before the fields
        // below are cleared, so a late answer cannot write into them afterwards.
        waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
        set(MFSdk.class, "instance", null);
        set(MFSdk.class, "listener", null);
        set(BillingManager.class, "instance", null);
        MFSdk.mContext = null;
        SdkConfig.loggedIn = false;
        SdkConfig.noticeOn = true;
        SdkConfig.uuid = null;
        SdkConfig.username = null;
        SdkConfig.cache.clear();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        // This only works for static fields, since the target passed is null; setAccessible opens
        // private ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
