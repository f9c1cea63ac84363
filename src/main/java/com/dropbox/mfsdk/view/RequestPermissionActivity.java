/*
 * Blank full-screen activity that exists only to ask for runtime permissions. The permission names
 * and request code come from the intent extras "permissions" and "requestCode"; the result is
 * passed to MFSdk and the activity then finishes itself.
 */
package com.dropbox.mfsdk.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dropbox.mfsdk.MFSdk;

public class RequestPermissionActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //定義全螢幕參數
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        //設置當前Activity界面全屏顯示
        Window window = getWindow();
        window.setFlags(flag, flag);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackground(null);
        setContentView(frameLayout);
        // A missing request code extra defaults to 0.
        requestRuntimePermissions(getIntent().getStringArrayExtra("permissions"), getIntent().getIntExtra("requestCode", 0));
    }

    /**
     * Activity.requestPermissions exists only from API 23; this annotation does not add a runtime
     * version check, so the activity must only be started on such devices.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestRuntimePermissions(String[] permissions, int permissionsRequestCode) {
        requestPermissions(permissions, permissionsRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results go to the SDK before finish, with this activity as the context while it is still
        // alive.
        MFSdk.getInstance().onRequestPermissionsResult(RequestPermissionActivity.this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Finishes after every result, whether granted or denied.
        finish();
    }
}
