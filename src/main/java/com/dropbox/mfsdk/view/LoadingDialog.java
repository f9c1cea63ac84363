/*
 * Keeps at most one loading dialog through a static reference: creating a new one dismisses the
 * current one first, and any dismiss clears the reference. The theme and layout are found by name
 * in the host package. Exceptions from show and dismiss are caught and dropped.
 */
package com.dropbox.mfsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * 加載對話框
 */
public class LoadingDialog extends Dialog {
	/**
	 * Shared by every call to createLoadingDialog; null whenever no dialog is current.
	 */
	private static LoadingDialog dialog;

	public LoadingDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	/**
	 * 創建一個加載框
	 * @param context 上下文
	 * @return 加載框
	 */
	public static LoadingDialog createLoadingDialog(Context context) {
		if(dialog != null) {
			dialog.dismiss();
		}
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		// Assigning the new dialog after the old one's dismiss matters, because that dismiss sets
		// this field to null.
		dialog = new LoadingDialog(context, res.getIdentifier("LoadingDialog", "style", packageName));
		dialog.setContentView(res.getIdentifier("mf_view_progress_dialog", "layout", packageName));
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// A non-focusable window leaves key input with the window underneath while the dialog is
		// shown.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(dialog == null)
			return;
	}

	@Override
	public void show() {
		try {
			super.show();
		} catch(Exception e) {
			
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch(Exception e) {

		}
		// Runs on every dismiss, even for an older instance, so dismissing any LoadingDialog
		// clears the shared reference.
		dialog = null;
	}
}
