/*
 * Inflates the layout mf_float_button into itself and finds each child by resource name with
 * getIdentifier. One click handler serves all of them: the main button toggles the menu, and any
 * other item collapses the menu and opens the page named by that item's tag. Icons set on MFSdk
 * are applied each time the view attaches, and open() is shared by both hosts.
 */
package com.dropbox.mfsdk.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.view.MFActivity;

/**
 * The float button with its red dot and its menu (user center, feedback, fs), shared by
 * FloatViewService and FloatWindow.
 */
public class FloatButtonView extends LinearLayout implements View.OnClickListener {

    private int buttonId;
    private View menu;
    private View dot;
    private TextView userCenterItem;
    private TextView fsItem;

    public FloatButtonView(Context context) {
        super(context);
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // getIdentifier returns 0 for a missing name, so the layout and every id below must exist
        // in the app's resources.
        View rootView = LayoutInflater.from(context).inflate(resources.getIdentifier("mf_float_button", "layout", packageName), this);

        // Kept as a field so onClick can tell the main button from the menu items.
        buttonId = resources.getIdentifier("float_button", "id", packageName);
        menu = rootView.findViewById(resources.getIdentifier("float_menu", "id", packageName));
        dot = rootView.findViewById(resources.getIdentifier("float_dot", "id", packageName));
        userCenterItem = rootView.findViewById(resources.getIdentifier("float_user_center", "id", packageName));
        fsItem = rootView.findViewById(resources.getIdentifier("float_fs", "id", packageName));

        rootView.findViewById(buttonId).setOnClickListener(this);
        userCenterItem.setOnClickListener(this);
        rootView.findViewById(resources.getIdentifier("float_feedback", "id", packageName)).setOnClickListener(this);
        fsItem.setOnClickListener(this);
    }

    /**
     * The icons set with MFSdk.setResId() replace the placeholders each time the view is shown.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 0 means no icon was set, so the layout's own drawable stays.
        if (MFSdk.getInstance().getVisiterIconResId() != 0) {
            userCenterItem.setCompoundDrawablesWithIntrinsicBounds(0, MFSdk.getInstance().getVisiterIconResId(), 0, 0);
        }
        if (MFSdk.getInstance().getFbIconResId() != 0) {
            fsItem.setCompoundDrawablesWithIntrinsicBounds(0, MFSdk.getInstance().getFbIconResId(), 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == buttonId) {
            menu.setVisibility(menu.getVisibility() == VISIBLE ? GONE : VISIBLE);
        } else {
            collapse();
            // The clicked item's tag is the page type, e.g. "fs", and it must be a String.
            open(getContext(), (String) v.getTag());
        }
    }

    public void collapse() {
        menu.setVisibility(GONE);
    }

    public void showDot(boolean show) {
        dot.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Opens a float page ("usercenter", "feedback" or "fs") in MFActivity.
     */
    public static void open(Context context, String type) {
        Intent intent = new Intent(context, MFActivity.class);
        // NEW_TASK is required because the context can be a Service, e.g. FloatViewService passes
        // itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // "V" is 1021 for "feedback" and 102 for any other type, e.g. "usercenter" gives 102.
        intent.putExtra("V", "feedback".equals(type) ? 1021 : 102);
        intent.putExtra("R", type);
        context.startActivity(intent);
    }
}
