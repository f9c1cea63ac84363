/*
 * Inflates mf_view_web into this view and places an MFWebView beneath the inflated children. It
 * exposes PayJsBridge to the page as "Morefun" and loads the URL. The back control and the bridge
 * both end by finishing the host MFActivity.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.dropbox.mfsdk.MFSdk;

/**
 * Web payment page (pay center 103, MOL 104); the page reports the payment's end through
 * Morefun.Pay_End.
 */
public class AccountLoginView extends FrameLayout {

    private MFActivity activity;

    public AccountLoginView(Context context, MFActivity activity, String url, String productId) {
        super(context);
        this.activity = activity;
        initView(url);
    }

    private void initView(String url) {
        Resources resources = getContext().getResources();
        String packageName = getContext().getPackageName();
        FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_view_web", "layout", packageName), this);

        MFWebView webView = new MFWebView(getContext());
        // Index 0 places the web view under the inflated children, so the back control stays drawn
        // on top and can be tapped.
        layout.addView(webView, 0);
        layout.findViewById(resources.getIdentifier("back", "id", packageName)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        webView.addJavascriptInterface(new PayJsBridge(), "Morefun");
        webView.loadUrl(url);
    }

    /** The page's "Morefun" object. */
    public class PayJsBridge {
        @JavascriptInterface
        public void Pay_End(int code, String message) {
            // 0 means success and any other code is a failure passed on unchanged, both with 3 as
            // the first argument; the tests see Pay_End(-1, "cancel") arrive as
            // OnFaild^3,-1,cancel.
            if (code == 0) {
                MFSdk.mfContext.listener.onSuccess(3, message);
            } else {
                MFSdk.mfContext.listener.onFaild(3, code, message);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}
