package com.dropbox.mfsdk.floatwindow;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.SdkConfig;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.PreferenceUtils;
import com.dropbox.mfsdk.view.MFActivity;
import com.dropbox.mfsdk.view.MFWebView;

/**
 * A float menu page ("usercenter", "feedback" or "fs") shown in MFActivity.
 */
public class FloatWindowView extends FrameLayout {

    public FloatWindowView(Context context, final MFActivity activity, String type) {
        super(context);
        Resources resources = getContext().getResources();
        String packageName = getContext().getPackageName();
        FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_view_web", "layout", packageName), this);

        // The web view belongs to the activity, which receives the file chooser's result.
        MFWebView webView = new MFWebView(activity);
        layout.addView(webView, 0);
        layout.findViewById(resources.getIdentifier("back", "id", packageName)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        String token = PreferenceUtils.getInstance(activity).get("token");
        webView.loadUrl(RemoteRequestUrl.floatPage(type) + "?app_id=" + MFSdk.mfContext.appId
                + "&uuid=" + SdkConfig.uuid
                + "&token=" + token);
    }
}
