// Stand-in for the Facebook login manager: nobody is signed in (login is cancelled) unless a test sets the account.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;
    private static JSONObject testAccount;

    /** Test hook: the Facebook account that logs in (null: every login is cancelled). */
    public static synchronized void setTestAccount(String id, String email, String name) {
        if (id == null) {
            testAccount = null;
            return;
        }
        try {
            testAccount = new JSONObject().put("id", id).put("email", email).put("name", name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The account set by setTestAccount, as the Graph API "me" object; null when none. */
    public static synchronized JSONObject getTestAccount() {
        return testAccount;
    }

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        JSONObject account = getTestAccount();
        final AccessToken token = account == null ? null : new AccessToken(account.optString("id"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (token == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
