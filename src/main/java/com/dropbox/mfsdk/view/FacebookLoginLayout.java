/*
 * Hosts a web page inside the SDK activity that performs a Facebook sign-in and hands the result
 * back to native code through a JavaScript bridge named "Morefun". When the page calls FB_Login,
 * the user's id, email and name are sent to the account API; on success the token is saved and the
 * SDK's automatic login runs, and on failure the SDK's login-failure path runs. The back button
 * closes the activity and reports a failed status to the SDK listener. Either way the parent
 * MFActivity is finished, which also restores the progress dialog it replaced.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.dropbox.mfsdk.AccountApi;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.analytics.AccountManager;
import com.dropbox.mfsdk.callback.RequestCallback;
import com.dropbox.mfsdk.model.LoginResponse;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginLayout extends FrameLayout {

    private FrameLayout layout;
    private MFWebView webView;
    private Resources resources;
    private String packageName;
    private MFActivity activity;
    private Context context;

    public FacebookLoginLayout(Context context, MFActivity parent) {
        super(context);
        this.activity = parent;
        this.context = context;
        initView();
    }

    //加載控件排版
    public void initView() {
        resources = getContext().getResources();
        packageName = getContext().getPackageName();
        // The layout is inflated straight into this view, so the returned root is this FrameLayout
        // itself.
        layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_view_web", "layout", packageName), this);

        webView = new MFWebView(getContext());
        // Index 0 puts the web view below the children from the layout, so the back button stays
        // drawn on top of the page.
        layout.addView(webView, 0);
        layout.findViewById(resources.getIdentifier("back", "id", packageName)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
                try {
                    // The "fail" status is written to the "info" preferences before the listener
                    // is called, so code reading that file sees the same outcome.
                    SharedPreferences preferences = MFSdk.mContext.getSharedPreferences("info", Context.MODE_PRIVATE);
                    //用putString的方法保存資料
                    preferences.edit().putString("status", "fail").commit();
                    JSONObject status = new JSONObject();
                    status.put("status", "fail");
                    // Reports code 2 and 106 with the JSON text {"status":"fail"}.
                    MFSdk.mfContext.listener.onFaild(2, 106, status.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //新增JS物件名為Morefun
        webView.addJavascriptInterface(new FacebookJsBridge(), "Morefun");
        // The app id is passed as a query parameter on the bridge page's URL.
        webView.loadUrl(RemoteRequestUrl.JSFB() + "?app_id=" + MFSdk.mfContext.appId);
    }

    private class FacebookJsBridge {
        @JavascriptInterface
        public void FB_Login(String id, String email, String name) {
            AccountApi.facebookLogin(id, email, name, new RequestCallback<LoginResponse>() {
                @Override
                public void onSuccess(LoginResponse response) {
                    handleLoginResponse(response);
                }

                public void handleLoginResponse(LoginResponse response) {
                    activity.finish();
                    // Concatenating with "" stores the text "null" when the token is null.
                    PreferenceUtils.getInstance(getContext())
                            .putString("token", response.token + "");
                    // A value of 1 marks an account created by this sign-in, which is reported
                    // once to the account analytics.
                    if (response.new_ == 1) {
                        AccountManager.getInstance().onNewAccount(context);
                    }
                    // The token is saved before AutoLogin is called.
                    MFSdk.getInstance().AutoLogin(getContext(), null);
                }

                @Override
                public void onFaild(int code, String message) {
                    activity.finish();
                    MFSdk.getInstance().LoginFail(code, message);
                }
            });
        }
    }
}
