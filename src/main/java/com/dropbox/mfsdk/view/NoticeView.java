/*
 * Shows the notice held in NoticeConfig inside a ContentDialog and handles its confirm button. The
 * dialog's window attributes are set before the layout is inflated. On confirm, the notice URL and
 * state decide whether a browser is opened, whether the dialog and the SDK progress dialog are
 * closed, what SdkConfig.noticeOn becomes, and whether login starts.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.SdkConfig;
import com.dropbox.mfsdk.model.NoticeConfig;

public class NoticeView extends RelativeLayout implements View.OnClickListener {

    private Resources resources;
    private String packageName;
    private Context context;
    private View rootView;
    private int noticeSureId;
    /*
     * 訊息視窗內容
     * */
    private TextView messageView;
    private ContentDialog dialog;


    public NoticeView(Context context, ContentDialog dialog) {
        super(context);
        this.context = context;
        this.dialog = dialog;
        initView();
    }

    private void initView() {
        resources = context.getResources();
        packageName = context.getPackageName();
        assert dialog.getWindow() != null;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        // Assigning rather than OR-ing drops any flags the window had, and lets touches outside
        // the dialog reach the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);

        noticeSureId = resources.getIdentifier("notice_suer", "id", packageName);


        rootView = LayoutInflater.from(context).inflate(resources.getIdentifier("floawind_notice", "layout", packageName), this);

        messageView = rootView.findViewById(resources.getIdentifier("modle_notice", "id", packageName));

        // With an empty message the layout's own text is kept.
        if (!NoticeConfig.message.equals("")) {
            messageView.setText(NoticeConfig.message);
        }
        rootView.findViewById(noticeSureId).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // No URL and state "on": close both dialogs and leave noticeOn true without starting
        // login.
        if (NoticeConfig.url.equals("") && NoticeConfig.state.equals("on")) {
            if (MFSdk.mProgressDialog.isShowing()) {
                MFSdk.mProgressDialog.dismiss();
            }
            dialog.dismiss();
            SdkConfig.noticeOn = true;
        } else if (NoticeConfig.url.equals("") && NoticeConfig.state.equals("off")) {
            if (MFSdk.mProgressDialog.isShowing()) {
                MFSdk.mProgressDialog.dismiss();
            }
            dialog.dismiss();
            SdkConfig.noticeOn = false;
            MFSdk.getInstance().Login(context);

        } else if (!NoticeConfig.url.equals("") && NoticeConfig.state.equals("on")) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(NoticeConfig.url));
            // Started from the SDK's stored context rather than this view's context.
            MFSdk.mContext.startActivity(intent);
            SdkConfig.noticeOn = true;
        } else {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(NoticeConfig.url));
            MFSdk.mContext.startActivity(intent);
            if (MFSdk.mProgressDialog.isShowing()) {
                MFSdk.mProgressDialog.dismiss();
            }
            dialog.dismiss();
            SdkConfig.noticeOn = false;
        }
    }
}
