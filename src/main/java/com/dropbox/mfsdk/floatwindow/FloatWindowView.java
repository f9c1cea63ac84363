package com.dropbox.mfsdk.floatwindow;

import android.content.Context;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.SdkConfig;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.PreferenceUtils;
import com.dropbox.mfsdk.view.MFActivity;
import com.dropbox.mfsdk.view.WebPageView;

/**
 * A float menu page ("usercenter", "feedback" or "fs") shown in MFActivity, whose web view receives
 * the file chooser's result.
 */
public class FloatWindowView extends WebPageView {

    public FloatWindowView(Context context, MFActivity activity, String type) {
        super(activity, activity, RemoteRequestUrl.floatPage(type) + "?app_id=" + MFSdk.mfContext.appId
                + "&uuid=" + SdkConfig.uuid
                + "&token=" + PreferenceUtils.getInstance(activity).get("token"));
    }
}
