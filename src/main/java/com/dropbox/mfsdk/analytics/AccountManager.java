/*
 * Each public method builds a map of values and passes it to report(), which sends one event name
 * to Firebase (when set), AppsFlyer and Facebook. Two instance flags suppress repeats of the login
 * page and click events, and other events are sent on every call. activateApp also logs an
 * activation on the account server through AccountApi.logEvent. The Activity-free methods use
 * MFSdk.mContext as context.
 */
package com.dropbox.mfsdk.analytics;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.dropbox.mfsdk.AccountApi;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.SdkConfig;
import com.dropbox.mfsdk.model.NoticeConfig;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the account and purchase events to Firebase, AppsFlyer and Facebook while statistics are
 * enabled. The login page and the login click are reported once per login, until reset().
 */
public class AccountManager {

    /** Set by AppInit when statistics are enabled */
    public static FirebaseAnalytics firebaseAnalytics;

    private static AccountManager instance;

    private boolean loginPageShown;
    private boolean loginClicked;

    /**
     * A synchronized, lazily created singleton, so every caller shares the two login flags.
     */
    public static synchronized AccountManager getInstance() {
        if (instance == null)
            instance = new AccountManager();
        return instance;
    }

    /**
     * Starts a new login
     */
    public void reset() {
        loginPageShown = false;
        loginClicked = false;
    }

    public void onLoginPageShown() {
        // The flag is set even when statistics are off and report returns early, so a page shown
        // then is not reported later either.
        if (loginPageShown) return;
        loginPageShown = true;
        report(MFSdk.mContext, "login_page_shown", new HashMap<String, Object>());
    }

    public void onLoginClicked() {
        // Same one-shot rule as onLoginPageShown, for the login click.
        if (loginClicked) return;
        loginClicked = true;
        report(MFSdk.mContext, "login_clicked", new HashMap<String, Object>());
    }

    public void onLoginSuccess() {
        report(MFSdk.mContext, "login_success", new HashMap<String, Object>());
    }

    public void onNewAccount(Context context) {
        report(context, "new_account", new HashMap<String, Object>());
    }

    public void onTutorialCompleted(Context context) {
        report(context, "tutorial_completed", new HashMap<String, Object>());
    }

    public void reportPurchase(String orderId, double amount) {
        Map<String, Object> values = new HashMap<>();
        values.put("order_id", orderId);
        values.put("amount", amount);
        // The value under "currency" is NoticeConfig.analyticsKey, which is "" unless set
        // elsewhere.
        values.put("currency", NoticeConfig.analyticsKey);
        report(MFSdk.mContext, "purchase", values);
    }

    public void activateApp(Context context, String cid) {
        Map<String, Object> values = new HashMap<>();
        values.put("cid", cid);
        report(context, "activate", values);
        // Checked here because this server call does not go through report; the cid goes as value
        // and ext is null.
        if (SdkConfig.statisticsEnabled)
            AccountApi.logEvent("activate", "activate", SdkConfig.uuid, cid, null);
    }

    private void report(Context context, String event, Map<String, Object> values) {
        if (!SdkConfig.statisticsEnabled) return;
        // Firebase is skipped while firebaseAnalytics is unset, but AppsFlyer and Facebook still
        // receive the event.
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                // Every value becomes a string for the Bundle, e.g. amount 0.99 becomes "0.99" and
                // a null value becomes "null".
                bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
            firebaseAnalytics.logEvent(event, bundle);
        }
        AppsFlyerLib.getInstance().trackEvent(context, event, values);
        // Facebook receives only the event name, not the values.
        AppEventsLogger.newLogger(context, SdkConfig.facebookAppId).logEvent(event);
    }
}
