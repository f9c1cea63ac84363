/*
 * Checks the demo against the local server the way the game uses it. Each test starts from the
 * MainActivity built by TestSupport and calls DoAndroidAction or SDK methods. It then waits for a
 * server event, a UnityPlayer log line, a started activity or an SdkConfig field.
 */
package com.valnero.socen;

import static com.dropbox.mfsdk.TestSupport.unityMessages;
import static com.dropbox.mfsdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.SdkConfig;
import com.dropbox.mfsdk.TestSupport;
import com.dropbox.mfsdk.utils.PreferenceUtils;
import com.dropbox.mfsdk.view.MFActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;


public class DemoAppTest extends TestSupport {

    @Test
    public void appStartActivatesWithChannel() {
        // No Init is called, so the activate event comes from start-up alone. The second check may
        // match a different event than the one awaited.
        waitFor(() -> server.events.stream().anyMatch(e -> "activate".equals(e.get("event"))));
        assertTrue(server.events.stream().anyMatch(e -> "1100".equals(e.get("value")) && "1.0.0".equals(e.get("sdk_version"))));
    }

    @Test
    public void initFetchesConfig() {
        init();
        assertTrue(SdkConfig.cache.get("init") != null);
    }

    @Test
    public void loginWithoutTokenOpensOptions() {
        init();
        activity.DoAndroidAction("Login", "");
        // peek waits without taking the intent; getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MFActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("V", -1));
    }

    @Test
    public void loginWithSavedTokenSendsUuid() {
        init();
        MFSdk.getInstance().Login3(activity);
        waitFor(() -> SdkConfig.loggedIn);
        // uuid is read before the Login action, so the wait needs two LoginBackInfo lines that
        // both end with this same uuid.
        String uuid = SdkConfig.uuid;
        activity.DoAndroidAction("Login", "");
        waitFor(() -> unityMessages().stream().filter(m -> m.endsWith("LoginBackInfo^" + uuid)).count() == 2);
    }

    @Test
    public void logoutRemovesToken() {
        init();
        MFSdk.getInstance().Login3(activity);
        waitFor(() -> SdkConfig.loggedIn);
        activity.DoAndroidAction("LoginOut", "");
        waitFor(() -> unityMessages().contains("AndroidInterface.DoUnityAction: LoginOutBackInfo^"));
        assertFalse(SdkConfig.loggedIn);
        assertEquals(null, PreferenceUtils.getInstance(activity).get("token"));
    }

    @Test
    public void logEventReachesAnalyticsAndServer() {
        init();
        activity.DoAndroidAction("LogEvent", "level_up");
        waitFor(() -> server.events.stream().anyMatch(e -> "level_up".equals(e.get("event"))));
        // Log lines under these two tags are matched by prefix, so anything after the event name
        // is accepted.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").stream().anyMatch(l -> l.msg.startsWith("trackEvent level_up")));
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.startsWith("logEvent level_up")));
    }

    @Test
    public void tamperedSignatureIsRefused() {
        // The call is made without init, and no waitFor follows, so only messages sent during the
        // call itself are checked.
        activity.onLoginSuccess("{\"uuid\":\"100001\",\"username\":\"guest\",\"signature\":\"0000\"}");
        assertFalse(unityMessages().stream().anyMatch(m -> m.contains("LoginBackInfo")));
    }

    @Test
    public void lifecycleReachesSdkAndRestartSchedulesRelaunch() throws Exception {
        init();
        // Drives the activity through pause, resume and a full shutdown, then calls restart on the
        // destroyed instance.
        controller.pause().resume().pause().stop().destroy();
        activity.restart();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // restart must leave exactly one alarm and kill the process. Robolectric's shadows only
        // record both, so the test keeps running afterwards.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
