// Stand-in for a Facebook Graph API request: "me" answers with the fields asked for of the account the token belongs to.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    /**
     * Answers only from the test account, with no network call; a missing or mismatched token
     * gives a null object and an empty GraphResponse, where the Graph API reports an error in the
     * response.
     */
    private JSONObject me() {
        JSONObject account = LoginManager.getTestAccount();
        if (account == null || accessToken == null || !account.optString("id").equals(accessToken.getUserId())) {
            return null;
        }
        String fields = parameters.getString("fields", "name");
        JSONObject me = new JSONObject();
        try {
            me.put("id", account.getString("id"));
            for (String field : fields.split(",")) {
                if (account.has(field.trim())) {
                    me.put(field.trim(), account.get(field.trim()));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
