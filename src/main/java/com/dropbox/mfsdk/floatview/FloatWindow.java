/*
 * A lazily created singleton that keeps one FloatButtonView in the decor view of the activity held
 * in MFSdk.mContext, instead of an overlay window. getView() rebuilds the view when that context
 * changes, and hide() collapses it and detaches it. The open methods start the float pages through
 * FloatButtonView.open with the same context.
 */
package com.dropbox.mfsdk.floatview;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.floatwindow.FloatButtonView;
import com.dropbox.mfsdk.utils.DensityUtils;

/**
 * The float button for single-activity mode: shown inside the init activity's decor view.
 */
public class FloatWindow {

    private static FloatWindow instance;
    private FloatButtonView floatView;

    public static synchronized FloatWindow getInstance() {
        if (instance == null) {
            instance = new FloatWindow();
        }
        return instance;
    }

    public void show() {
        FloatButtonView view = getView();
        // An already attached view is left alone; adding a view that has a parent would throw.
        if (view.getParent() != null) {
            return;
        }
        // The decor view is reached by casting MFSdk.mContext to Activity, so show() needs an
        // Activity context; the button sits at the top start corner, 80 dp down.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        params.topMargin = DensityUtils.dp2px(MFSdk.mContext, 80);
        ((ViewGroup) ((Activity) MFSdk.mContext).getWindow().getDecorView()).addView(view, params);
    }

    public void hide() {
        if (floatView != null && floatView.getParent() != null) {
            // The menu is closed before removal, so the button reappears collapsed.
            floatView.collapse();
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
    }

    public void showDot(boolean show) {
        getView().showDot(show);
    }

    public void openUserCenter() {
        FloatButtonView.open(MFSdk.mContext, "usercenter");
    }

    public void openFeedback() {
        FloatButtonView.open(MFSdk.mContext, "feedback");
    }

    public void openFs() {
        FloatButtonView.open(MFSdk.mContext, "fs");
    }

    /**
     * The view belongs to the init activity; a new init activity gets a new view.
     */
    private FloatButtonView getView() {
        if (floatView == null || floatView.getContext() != MFSdk.mContext) {
            // The old view is first detached from the previous activity; then a new one is built
            // for the current context.
            hide();
            floatView = new FloatButtonView(MFSdk.mContext);
        }
        return floatView;
    }
}
