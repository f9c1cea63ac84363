// Stand-in for the AppsFlyer tracker: logs (Log.i, tag "AppsFlyerLib") what it is given.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Nothing is sent here and each method only logs, whereas the AppsFlyer SDK starts tracking and
 * reports events to its servers.
 */
public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDebugLog(boolean enabled) {
        Log.i("AppsFlyerLib", "setDebugLog " + enabled);
    }

    public void setAndroidIdData(String androidId) {
        Log.i("AppsFlyerLib", "setAndroidIdData " + androidId);
    }

    public void setCustomerUserId(String userId) {
        Log.i("AppsFlyerLib", "setCustomerUserId " + userId);
    }

    public void startTracking(Application application, String devKey) {
        Log.i("AppsFlyerLib", "startTracking " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyerLib", "trackEvent " + eventName + " " + eventValues);
    }
}
