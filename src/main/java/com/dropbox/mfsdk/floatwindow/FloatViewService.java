/*
 * A bound service whose LocalBinder hands clients the service object itself, through which they
 * show or hide one FloatButtonView added directly to the WindowManager. The view is built once in
 * onCreate and reused. The shown flag keeps addView and removeView paired, and onDestroy removes a
 * shown view. Page opening is passed on to FloatButtonView.open with the service as context.
 */
package com.dropbox.mfsdk.floatwindow;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import com.dropbox.mfsdk.utils.DensityUtils;
import com.dropbox.mfsdk.utils.Logger;

/**
 * Shows the float button over the game through the WindowManager.
 */
public class FloatViewService extends Service {

    private final IBinder binder = new LocalBinder();
    private WindowManager windowManager;
    private FloatButtonView floatView;
    private boolean shown;

    public class LocalBinder extends Binder {
        public FloatViewService getService() {
            return FloatViewService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatView = new FloatButtonView(this);
    }

    public void showFloat() {
        if (shown) {
            return;
        }
        // The overlay type is used only on Android O and later with the draw-over permission.
        // Otherwise TYPE_APPLICATION is tried, which the system can refuse without an activity
        // token; that case is caught below.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(this)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_APPLICATION;
        // FLAG_NOT_FOCUSABLE sends key input to the window behind, while the button still receives
        // touches.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // Placed 80 dp below the top, at the start edge.
        params.y = DensityUtils.dp2px(this, 80);
        try {
            windowManager.addView(floatView, params);
            // shown is set only after addView succeeds, so a failed show can be retried and
            // hideFloat never removes a view that was not added.
            shown = true;
        } catch (WindowManager.BadTokenException e) {
            Logger.e("FloatViewService", "cannot show the float button: " + e.getMessage());
        }
    }

    public void hideFloat() {
        if (!shown) {
            return;
        }
        floatView.collapse();
        windowManager.removeView(floatView);
        shown = false;
    }

    public void showDot(boolean show) {
        floatView.showDot(show);
    }

    public void openUserCenter() {
        FloatButtonView.open(this, "usercenter");
    }

    public void openFeedback() {
        FloatButtonView.open(this, "feedback");
    }

    public void openFs() {
        FloatButtonView.open(this, "fs");
    }

    @Override
    public void onDestroy() {
        // A shown view is removed before the service ends, so it does not outlive the service's
        // context.
        hideFloat();
        super.onDestroy();
    }
}
