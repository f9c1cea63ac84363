// Stand-in for the Facebook app events logger: logs (Log.i, tag "AppEventsLogger") each event it is given.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static String userId;

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public static void setUserID(String userID) {
        userId = userID;
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", "logEvent " + eventName + " app=" + applicationId + " user=" + userId);
    }
}
