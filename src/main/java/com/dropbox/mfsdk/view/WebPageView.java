/*
 * Shows a URL in an MFWebView placed beneath the inflated web layout, with a back control that
 * closes the host activity and any visible SDK progress dialog.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dropbox.mfsdk.MFSdk;

public class WebPageView extends FrameLayout{
	private String url = "";
	private MFActivity activity;
	
	/**
	 * Leaves url empty and activity null and inflates nothing; the three-argument constructor is
	 * the one that builds the page.
	 */
	public WebPageView(@NonNull Context context) {
		super(context);
		
	}

	public WebPageView(@NonNull Context context,MFActivity activity,String url){
		this(context);
		this.url = url;
		this.activity = activity;
		initView();
	}

	public void initView(){
		Resources resources = getContext().getResources();
		String packageName = getContext().getPackageName();
		FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_view_web", "layout", packageName), this);

		MFWebView webView = new MFWebView(getContext());
		// inflate returned this view itself, and index 0 makes the web view its first child, so
		// the inflated controls such as back are drawn over it.
		frameLayout.addView(webView,0);
		frameLayout.findViewById(resources.getIdentifier("back","id", packageName)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
				if(MFSdk.mProgressDialog.isShowing()){
					MFSdk.mProgressDialog.dismiss();
				}
			}
		});
		
		webView.loadUrl(url);
	}

}
