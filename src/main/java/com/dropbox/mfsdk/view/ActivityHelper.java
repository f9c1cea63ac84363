package com.dropbox.mfsdk.view;

import android.app.Activity;
import android.view.WindowManager;

import com.dropbox.mfsdk.MFSdk;

/**
 * What an SDK activity needs on start: the game's screen orientation and a soft keyboard that
 * pans the page instead of covering the input fields.
 */
public class ActivityHelper {

    public static void setUp(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (MFSdk.mContext instanceof Activity && MFSdk.mContext != activity) {
            activity.setRequestedOrientation(((Activity) MFSdk.mContext).getRequestedOrientation());
        }
    }
}
