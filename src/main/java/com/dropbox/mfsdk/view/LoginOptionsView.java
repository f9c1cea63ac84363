/*
 * Builds the first login screen, offering Google, Facebook, a further account screen and visitor
 * login, and sends each choice to its matching flow. Construction resolves view ids by name,
 * inflates the layout and reads the cached init config. That config decides whether the Google
 * button shows, and whether Google and Facebook go through their platform SDKs or through in-SDK
 * layouts. The Facebook SDK path logs out, registers a callback, starts the login and fetches the
 * profile. It then exchanges that profile with the server for a token before handing off to
 * MFSdk's auto-login.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dropbox.mfsdk.AccountApi;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.SdkConfig;
import com.dropbox.mfsdk.model.InitConfig;
import com.dropbox.mfsdk.model.LoginResponse;
import com.dropbox.mfsdk.analytics.AccountManager;
import com.dropbox.mfsdk.callback.RequestCallback;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.Logger;
import com.dropbox.mfsdk.utils.PreferenceUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginOptionsView extends LinearLayout implements View.OnClickListener
{
    /**
     * Host activity; the context passed to the constructor must be an MFActivity or the cast
     * throws ClassCastException.
     */
    private MFActivity activity;
    private InitConfig config;

    private View rootView;

    private int googleButtonId;
    private int facebookButtonId;
    private int moreButtonId;
    private int visitorButtonId;
    
    private int topId;
    private int logoId;
    
    private int spacerId;
    private int contentId;
    private int versionId;
    

    private Resources resources;
    private String packageName;

    private static final String TAG = "LoginOptionsView";

    /**
     * Public and static, so it can be reached without an instance; every construction replaces it
     * with a fresh manager, and loginWithFacebook registers its callback on whichever one is
     * current.
     */
    public static CallbackManager callbackManager;

    public LoginOptionsView(Context context)
    {
    	super(context);
        activity = (MFActivity)context;
        init();
    }

    private void init()
    {
        resources = activity.getResources();
        packageName = activity.getPackageName();
        callbackManager = CallbackManager.Factory.create();

        googleButtonId = resources.getIdentifier("login_google", "id", packageName);
        facebookButtonId = resources.getIdentifier("login_facebook", "id", packageName);
        moreButtonId = resources.getIdentifier("login_more_fun", "id", packageName);
        visitorButtonId = resources.getIdentifier("login_visitor", "id", packageName);
        spacerId = resources.getIdentifier("spacer", "id", packageName);
        topId = resources.getIdentifier("login_top", "id", packageName);
        logoId = resources.getIdentifier("login_my_logo", "id", packageName);
        contentId = resources.getIdentifier("login_my_content", "id", packageName);
        // Every id is looked up by name in the host package; getIdentifier returns 0 when a name
        // is absent.
        versionId = resources.getIdentifier("version","id", packageName);

        // Inflated with this view as the root, so the layout's views become its children and
        // rootView is this view itself.
        rootView = LayoutInflater.from(activity).inflate(resources.getIdentifier("mf_login_layout", "layout", packageName), this);
        //version
        ((TextView)rootView.findViewById(versionId)).setText(SdkConfig.sdkVersion);
        Log.e("SDK", "SDK VERSION:"+SdkConfig.sdkVersion);
        
        // Requires the init config to be cached under "init" already; otherwise config is null and
        // the next line throws.
        config = (InitConfig)SdkConfig.cache.get("init");

        // The Google button and its spacer are shown only when login_portal contains the substring
        // "google", for example "google,facebook"; otherwise they keep the visibility set in the
        // layout.
        if (config.login_portal != null && config.login_portal.contains("google")) {
            rootView.findViewById(googleButtonId).setVisibility(VISIBLE);
            rootView.findViewById(spacerId).setVisibility(VISIBLE);
        }

        //chess
        if(RemoteRequestUrl.IsChessClass){
            int topSrcId;
            int billionLogoSrcId = resources.getIdentifier("logo_billion","drawable",packageName);
            
            // Landscape picks the wide header image; portrait and any other value, such as
            // undefined, fall through to the vertical one.
            switch (resources.getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                topSrcId = resources.getIdentifier("login_top_billion", "drawable", packageName);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
            default:
                topSrcId = resources.getIdentifier("login_top_billion_vertical","drawable", packageName);
                break;
            }
            
            ((ImageView)rootView.findViewById(topId)).setImageDrawable(resources.getDrawable(topSrcId));
            ((ImageView)rootView.findViewById(logoId)).setImageDrawable(resources.getDrawable(billionLogoSrcId));

            int billionContentId = resources.getIdentifier("mf_billion_login","string",packageName);
            ((TextView)rootView.findViewById(contentId)).setText(billionContentId);
        }

        rootView.findViewById(googleButtonId).setOnClickListener(this);
        rootView.findViewById(facebookButtonId).setOnClickListener(this);
        rootView.findViewById(moreButtonId).setOnClickListener(this);
        rootView.findViewById(visitorButtonId).setOnClickListener(this);
        
        AccountManager.getInstance().onLoginPageShown();

    }

    @Override
    public void onClick(View view)
    {
        // Facebook and Google record onLoginClicked before branching; the more-options and visitor
        // buttons do not.
        if(view.getId() == googleButtonId){ //Google
            loginWithGoogle();

        } else if (view.getId() == facebookButtonId){ //Facebook
        	AccountManager.getInstance().onLoginClicked();
            // facebook_auth == 1 runs the Facebook SDK login; any other value opens the in-SDK
            // Facebook layout instead.
            if (config.facebook_auth == 1) {
             loginWithFacebook();
            	
			} else {
	            activity.showView(new FacebookLoginLayout(activity,activity));				
			}
            
        } else if (view.getId() == moreButtonId) {//More Fun
            activity.showView(new LoginView(activity,0,0));
        } else if (view.getId() == visitorButtonId) {//visitor
            // Visitor login is started first, then the login activity is closed.
            MFSdk.getInstance().Login3(activity);
            activity.finish();
        } 
    }

    
    private void loginWithGoogle()
    {
        AccountManager.getInstance().onLoginClicked();
        // google_auth == 1 launches the Play services sign-in intent with request code 1009, so
        // the result comes back to the activity's onActivityResult; any other value opens the
        // in-SDK Google layout.
        if (config.google_auth == 1) {
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(activity.googleApiClient);

			activity.startActivityForResult(signInIntent, 1009);
		} else {
			activity.showView(new GoogleLoginLayout(activity,activity));
		}
    }

    private void loginWithFacebook()
    {
        // Logging out first drops any current Facebook session, so each login starts from scratch.
        LoginManager.getInstance().logOut();
		  // Registered before the login starts below, so the result has a handler when it arrives.
		  LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>(){
	            @Override
	            public void onSuccess(LoginResult loginResult) {
	            	handleLoginResult(loginResult);
	            }
	
	            private void handleLoginResult(LoginResult loginResult){
	
	                // The access token from the login is used to fetch the user's own profile; the
	                // fields parameter set below limits what comes back.
	                GraphRequest request = GraphRequest.newMeRequest(
	                        loginResult.getAccessToken(),
	                        new GraphRequest.GraphJSONObjectCallback() {
	                            @Override
	                            public void onCompleted(
	                                    JSONObject object,
	                                    GraphResponse response) {
	                                try {
	                                    // id and name are required: getString throws if either is
	                                    // missing, and a null object throws as well. In those
	                                    // cases the catch below logs the error and the activity
	                                    // stays open. email is optional and falls back to an empty
	                                    // string.
	                                    String idFB = object.getString("id");
	                                    String emailFB = object.optString("email", "");
	                                    String nameFB = object.getString("name");
		                                // The activity is closed before the server exchange, so
		                                // the outcome is reported only through MFSdk, never on
		                                // this screen.
		                                activity.finish();
		                                AccountApi.facebookLogin(idFB,emailFB,nameFB, new RequestCallback<LoginResponse>() {
				                			@Override
				                			public void onSuccess(LoginResponse response) {
				                				handleLoginResponse(response);
				                			}
				                		
				                			public void handleLoginResponse(LoginResponse ret) {
				                			    //cache
                                                PreferenceUtils.getInstance(activity).putString("token", ""+ret.token);
                                                // new_ == 1 marks a newly created account, which is
                                                // reported to analytics.
                                                if(ret.new_ == 1){
                                                    AccountManager.getInstance().onNewAccount(activity);
                                                }
		                                        MFSdk.getInstance().AutoLogin(activity,null);

				                			}
				                		
				                			@Override
				                			public void onFaild(int code,String message) {

                                                // A server failure is passed on with its code and
                                                // message; nothing is shown here because the
                                                // activity is already finishing.
                                                MFSdk.getInstance().LoginFail(code, message);

				                			}
				                		});
	
	                                } catch (Exception ex) {
	                                    Logger.d(TAG, "--------" + ex.getMessage());
	                                }
	                            }
	                        });
	                Bundle parameters = new Bundle();
	                parameters.putString("fields", "name,email,gender,verified,link");
	                request.setParameters(parameters);
	                request.executeAsync();
	            }
	
	            @Override
	            public void onCancel() {
	
	            }
	
	            @Override
	            public void onError(FacebookException error) {
					Logger.d(TAG, "FBException"+error.toString());
	
	            }
          });
    	    // Starts the login, asking for the public profile and email read permissions; the
    	    // outcome arrives in the callback registered above.
    	    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }
}
