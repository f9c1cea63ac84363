/*
 * Shows a view supplied by the SDK in a dialog and reuses one cached dialog for each context. The
 * SDK's floating element stays hidden while the dialog is up: showContent hides it before showing,
 * and dismiss or a failed show brings it back.
 */
package com.dropbox.mfsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.dropbox.mfsdk.MFSdk;

public class ContentDialog extends Dialog
{
	/**
	 * Cached dialog, replaced whenever getInstance is called with a different context.
	 */
	private static ContentDialog instance;
	
	public int flag = 0;
	
    public ContentDialog(Context context, int theme)
    {
        super(context, theme);
        this.setCancelable(false);
    }
    
    public static ContentDialog getInstance(Context context) {
    	Resources resources = context.getResources();
        String packageName = context.getPackageName();
    	
    	// The dialog's own context wraps the one it was built with, so comparing its base context
    	// reuses the cached dialog only for that same context.
    	if (instance == null || ((ContextWrapper) instance.getContext()).getBaseContext() != context) {
			instance = new ContentDialog(context,
					resources.getIdentifier("CustomDialog", "style", packageName));
		}
    	
    	return instance;
    	
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void showContent(View view)
    {
    	MFSdk.getInstance().hideFloat();
    	try {
    		setContentView(view);
    		show();
		} catch (Exception e) {
			MFSdk.getInstance().showFloat();
		}
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        MFSdk.getInstance().showFloat();
    }
}
