/*
 * Shows a fixed-width rating prompt whose layout, theme and view ids are looked up by name in the
 * host app's package at runtime. The custom title and button texts are given at construction and
 * applied in onCreate only when non-empty; otherwise the layout's own text stays. Each of the
 * three buttons closes the dialog and then tells the optional listener which choice was made: rate
 * in the store, send feedback, or close.
 */
package com.dropbox.mfsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.OnEvaluationDialogClickListener;
import com.dropbox.mfsdk.utils.DensityUtils;

public class EvaluationDialog extends Dialog implements View.OnClickListener {

    /**
     * Filled in onCreate and compared in onClick, so clicks can only be matched after the layout
     * has been set up.
     */
    private int btnGoodId, btnBadId, btnCloseId, titleId;
    private String title = "";
    /**
     * Package passed to the store rating call, which can differ from the host package used for
     * resource lookup.
     */
    private String packageName = "";
    private OnEvaluationDialogClickListener listener;

    private EvaluationDialog(@NonNull Context context, int themeResId, String packageName, String title, String goodText, String badText, String closeText, OnEvaluationDialogClickListener listener) {
        super(context, themeResId);
        this.title = title;
        this.packageName = packageName;
        this.goodText = goodText;
        this.badText = badText;
        this.closeText = closeText;
        this.listener = listener;
    }

    public EvaluationDialog(@NonNull Context context, String packageName, String title, String goodText, String badText, String closeText, OnEvaluationDialogClickListener listener) {
        // The theme is found by the style name "CustomDialog" in the host package; if no such
        // style exists, getIdentifier returns 0 and the dialog gets the platform default dialog
        // theme.
        this(context, context.getResources().getIdentifier("CustomDialog", "style", context.getPackageName()), packageName, title, goodText, badText, closeText, listener);
    }

    /**
     * 更改五星評論
     */
    private String goodText;
    /**
     * 更改意見反饋
     */
    private String badText;
    /**
     * 更改關閉
     */
    private String closeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getContext().getResources();
        String packageName = getContext().getPackageName();
        setContentView(LayoutInflater.from(getContext()).inflate(resources.getIdentifier("dialog_evaluation", "layout", packageName), null));
        // Back and outside taps do not dismiss the dialog, so one of the three buttons is the only
        // way out and the listener is always told the outcome.
        setCancelable(false);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Only the width is fixed, at 260 dp converted to pixels for the device density; the
        // height keeps whatever the window already had.
        lp.width = DensityUtils.dp2px(getContext(), 260);
        dialogWindow.setAttributes(lp);

        btnGoodId = resources.getIdentifier("btn_good", "id", packageName);
        btnBadId = resources.getIdentifier("btn_bad", "id", packageName);
        btnCloseId = resources.getIdentifier("btn_close", "id", packageName);
        titleId = resources.getIdentifier("tv_title", "id", packageName);

        TextView tvTitle = findViewById(titleId);
        // A null or empty title keeps the text defined in the layout.
        if (title != null && !TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        Button btnGood = findViewById(btnGoodId);
        Button btnBad = findViewById(btnBadId);
        Button btnClose = findViewById(btnCloseId);
        btnGood.setOnClickListener(this);
        btnBad.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        if (goodText != null && !goodText.isEmpty()) {
            btnGood.setText(goodText);
        }
        if (badText != null && !badText.isEmpty()) {
            btnBad.setText(badText);
        }
        if (closeText != null && !closeText.isEmpty()) {
            btnClose.setText(closeText);
        }

    }

    @Override
    public void onClick(View v) {
        // Every branch dismisses before calling the listener, so a listener that opens another
        // dialog does not stack it over this one.
        if (v.getId() == btnGoodId) {
            // Store rating uses the package given at construction, not the one used for resource
            // lookup.
            MFSdk.getInstance().evaluateByStore(v.getContext(), packageName);
            dismiss();
            if (listener != null) {
                listener.onEvaluat();
            }
        } else if (v.getId() == btnBadId) {
            MFSdk.getInstance().openFeedback(v.getContext());
            dismiss();
            if (listener != null) {
                listener.onFeedback();
            }
        } else if (v.getId() == btnCloseId) {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
