/*
 * Builds the account login screen. It has user name and password fields prefilled from saved
 * credentials, plus visitor, Google, Facebook, sign-up, forgot-password and back actions.
 * Construction reads the stored values from the "info" preferences, resolves ids by name and uses
 * the cached init config to choose which Google and Facebook buttons show. A password login or a
 * Facebook SDK login ends by saving the returned token, closing the activity and calling MFSdk's
 * auto-login. Visitor login first asks for storage permission; on refusal it opens the app's
 * settings page or shows a retry dialog.
 */
package com.dropbox.mfsdk.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.mfsdk.AccountApi;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.SdkConfig;
import com.dropbox.mfsdk.model.InitConfig;
import com.dropbox.mfsdk.model.LoginResponse;
import com.dropbox.mfsdk.analytics.AccountManager;
import com.dropbox.mfsdk.callback.RequestCallback;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.utils.CredentialStore;
import com.dropbox.mfsdk.utils.CryptoUtil;
import com.dropbox.mfsdk.utils.Logger;
import com.dropbox.mfsdk.utils.PermissionUtil;
import com.dropbox.mfsdk.utils.PreferenceUtils;
import com.dropbox.mfsdk.utils.StringResUtil;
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

public class LoginView extends LinearLayout implements View.OnClickListener{

    private Context context;
    /**
     * Same object as context after a cast; constructing this view with a context that is not an
     * MFActivity throws ClassCastException.
     */
    private MFActivity activity;
    private  View layoutView;
    private Resources resources;
    private String packageName;
    private int signUpButtonId = 0;
    private int forgotPasswordButtonId = 0;
    private  int loginButtonId;
    private int visitorButtonId;
    private int googleButtonId;
    private int facebookButtonId;
    private int facebook2ButtonId;
    private int backButtonId;
    private int logoId;

    private EditText accountField;
    private EditText passwordField;

    SharedPreferences prefs;

    private static final String TAG = "LoginView";
    /**
     * Created only when facebook_auth == 1. loginWithFacebook is reached only through
     * facebook2Button, which init shows only in that case, so the manager exists whenever it is
     * used.
     */
    public static CallbackManager facebookCallbackManager;
    /**
     * Hold what was typed when login was pressed, so the success callback saves those values even
     * if the fields change afterwards.
     */
    String account = "";
    String password = "";

    private InitConfig config;

    public LoginView(Context context, int width, int height)
    {
        super(context);
        this.context = context;
        activity = (MFActivity)context;
       	init();
    }

        public void init() {

    	resources = context.getResources();
        packageName = context.getPackageName();

        //cache
    	prefs = context.getSharedPreferences("info", Context.MODE_PRIVATE);

        backButtonId = resources.getIdentifier("back", "id", packageName);
    	signUpButtonId = resources.getIdentifier("sign_up", "id", packageName);
        forgotPasswordButtonId = resources.getIdentifier("forgot_psw", "id", packageName);
        loginButtonId = resources.getIdentifier("login", "id", packageName);

        // Inflated with this view as the root, so layoutView is this view itself.
        layoutView = LayoutInflater.from(context).inflate(resources.getIdentifier("mf_user_login_layout", "layout", packageName), this);

        accountField = layoutView.findViewById(resources.getIdentifier("account", "id", packageName));
        passwordField = layoutView.findViewById(resources.getIdentifier("password", "id", packageName));
        
        //cache 
        if (prefs.getString("sharep", "") != null && !prefs.getString("sharep", "").equals("")){
        	String ac = prefs.getString("sharep", "");
        	String pw = prefs.getString("sharep1", "");

        	try {
        		byte[] accountBytes = Base64.decode(ac.getBytes("UTF-8"), Base64.DEFAULT);
        		 accountBytes = CryptoUtil.decrypt(accountBytes);
    			ac = new String(accountBytes, "UTF-8");
        		byte[] passwordBytes = Base64.decode(pw.getBytes("UTF-8"), Base64.DEFAULT);
        		passwordBytes = CryptoUtil.decrypt(passwordBytes);
    			 pw = new String(passwordBytes, "UTF-8");
    			 // Both fields are set only after both values decode; an exception in either one
    			 // leaves both fields untouched.
    			 accountField.setText(ac);
    			 passwordField.setText(pw);
			} catch (Exception e) {
			}

        }
        visitorButtonId = resources.getIdentifier("account_login_visitor", "id", packageName);

        googleButtonId = resources.getIdentifier("account_login_google", "id", packageName);
        facebookButtonId = resources.getIdentifier("account_login_fb", "id", packageName);
        facebook2ButtonId = resources.getIdentifier("account_login_fb2", "id", packageName);
        logoId = resources.getIdentifier("mf_logo", "id", packageName);

        config = (InitConfig)SdkConfig.cache.get("init");

        // The Google button shows only when login_portal contains the substring "google".
        if (config.login_portal != null && config.login_portal.contains("google"))
            layoutView.findViewById(googleButtonId).setVisibility(VISIBLE);
        
        // Exactly one of the two Facebook buttons is visible: facebook2Button runs the SDK login
        // here, while facebookButton opens the in-SDK layout.
        if (config.facebook_auth == 1) {
            facebookCallbackManager = CallbackManager.Factory.create();
	        layoutView.findViewById(facebookButtonId).setVisibility(GONE);
	        layoutView.findViewById(facebook2ButtonId).setVisibility(VISIBLE);
	        
        } else {
	        layoutView.findViewById(facebookButtonId).setVisibility(VISIBLE);
	        layoutView.findViewById(facebook2ButtonId).setVisibility(GONE);
		}
        
        //chess
        if (RemoteRequestUrl.IsChessClass && SdkConfig.logoResId==0) {
            int id = resources.getIdentifier("chess_logo", "drawable",packageName);
            ((ImageView) layoutView.findViewById(logoId)).setImageResource(id);
        }
        
        if (SdkConfig.logoResId!=0) {
        	 ((ImageView) layoutView.findViewById(logoId)).setImageResource(SdkConfig.logoResId);
		}

        //version
        int version_id = resources.getIdentifier("version","id", packageName);
        ((TextView) layoutView.findViewById(version_id)).setText(SdkConfig.sdkVersion);
        Log.e("SDK", "SDK VERSION:"+SdkConfig.sdkVersion);

        // Listeners are attached to every button whether visible or not; buttons set to GONE
        // cannot receive clicks.
        layoutView.findViewById(backButtonId).setOnClickListener(this);
        layoutView.findViewById(signUpButtonId).setOnClickListener(this);
        layoutView.findViewById(forgotPasswordButtonId).setOnClickListener(this);
        layoutView.findViewById(loginButtonId).setOnClickListener(this);
        layoutView.findViewById(visitorButtonId).setOnClickListener(this);
        layoutView.findViewById(facebookButtonId).setOnClickListener(this);
        layoutView.findViewById(facebook2ButtonId).setOnClickListener(this);
        layoutView.findViewById(googleButtonId).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == signUpButtonId) {
        	AccountManager.getInstance().onLoginClicked();
            // Sign-up counts as a login click for analytics; forgot-password does not.
            activity.showView(new SignUpView(activity));
        } else if (view.getId() == forgotPasswordButtonId) {
            activity.showView(new ForgotPasswordView(activity));
        }
        else if (view.getId() == loginButtonId) {
        	// Values are read at click time and sent exactly as typed, with no local check for
        	// empty input.
        	this.account = accountField.getText().toString();
        	this.password = passwordField.getText().toString();
        	
        	AccountApi.login(account,password, new RequestCallback<LoginResponse>() {
        		@Override
        		public void onSuccess(LoginResponse response) {
        			handleLoginResponse(response);
        		}
        	
        		public void handleLoginResponse(LoginResponse ret) {
        			//cache
        			PreferenceUtils.getInstance(getContext()).putString("token", ""+ret.token);

                    // Order on success: the token is saved, the activity is closed, the typed
                    // credentials go to CredentialStore, then auto-login runs.
                    activity.finish();
                    
                    //cache
                    CredentialStore.save(context,account,password);

                    MFSdk.getInstance().AutoLogin(getContext(),null);
        		}
        	
        		@Override
        		public void onFaild(int code,String message) {
        			// The failure goes to MFSdk first, then a long toast shows the server message,
        			// or the localized mf_net_exception text when the message is null.
        			MFSdk.getInstance().LoginFail(code, message);

                    if(message == null){
                        String errorMsg = StringResUtil.getString(context, "mf_net_exception");
                        Toast.makeText(getContext(),errorMsg,Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(getContext(),""+message,Toast.LENGTH_LONG).show();

                    }
        		}
        	});

        }else if (view.getId() == facebookButtonId) {
        	AccountManager.getInstance().onLoginClicked();
            activity.showView(new FacebookLoginLayout(context,activity));
        }
        else if (view.getId() == facebook2ButtonId) {
        	AccountManager.getInstance().onLoginClicked();
        	loginWithFacebook();
        }else if (view.getId() == googleButtonId) {
        	AccountManager.getInstance().onLoginClicked();
        	// google_auth == 1 uses the Play services sign-in intent with request code 1009; any
        	// other value opens the in-SDK Google layout.
        	if (config.google_auth == 1) {
	    		activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(activity.googleApiClient), 1009);        		
			} else {
	            activity.showView(new GoogleLoginLayout(context,activity));
			}
        	
        }else if(view.getId() == visitorButtonId){
            AccountManager.getInstance().onLoginClicked();
            // Visitor login waits until storage permission is settled in requestStoragePermission.
            requestStoragePermission();

        }else if (view.getId() == backButtonId) {
            // Back builds a new options screen rather than returning to an earlier instance.
            activity.showView(new LoginOptionsView(activity));

        }

    }

    /**
     * Asks for permission to write external storage, using request code 1002, and finishes visitor
     * login once it is granted. On denial with isShowTip true, it sends the user to this app's
     * system settings page. With isShowTip false, it shows a dialog whose OK button calls this
     * method again, so the request repeats as long as the user keeps choosing OK; Cancel only
     * closes the dialog.
     */
    public void requestStoragePermission(){
        PermissionUtil.request(activity, 1002, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionUtil.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                // Visitor login starts before the activity is closed.
                MFSdk.getInstance().Login3(activity);
                activity.finish();
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions, boolean isShowTip) {
                if (isShowTip) {
                    Intent appDetails = new Intent();
                    // Opens the system app-details screen; the data URI built from "package" and
                    // this package name selects this app.
                    appDetails.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    appDetails.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    // Started for a result with the same 1002 code that the permission request
                    // uses.
                    activity.startActivityForResult(appDetails, 1002);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(StringResUtil.getString(activity, "auth_notice"));
                    builder.setMessage(StringResUtil.getString(activity, "auth_notice_msg"));
                    builder.setCancelable(true);
                    builder.setPositiveButton(StringResUtil.getString(activity, "auth_ok"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestStoragePermission();
                        }
                    });
                    builder.setNegativeButton(StringResUtil.getString(activity, "auth_cancel"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                }
            }

        });
    }
    
    private void loginWithFacebook(){
        
        // Clears any previous Facebook session before a new login begins.
        LoginManager.getInstance().logOut();
		  // Uses facebookCallbackManager, which init creates when facebook_auth == 1; it is
		  // registered before the login starts so the result has a handler.
		  LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>(){
		      @Override
		      public void onSuccess(LoginResult loginResult) {
		    	  handleLoginResult(loginResult);
		      }

            private void handleLoginResult(LoginResult loginResult){
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                try {
                                    // id and name are required and throw if absent or if object is
                                    // null; the catch below handles that and the activity stays
                                    // open. email falls back to an empty string.
                                    String idFB = object.getString("id");
                                    String emailFB = object.optString("email", "");
                                    String nameFB = object.getString("name");
                                    // The activity is closed before the server call, so the result
                                    // is reported only through MFSdk.
                                    activity.finish();
                                    AccountApi.facebookLogin(idFB,emailFB,nameFB, new RequestCallback<LoginResponse>() {
                                        @Override
                                        public void onSuccess(LoginResponse response) {
                                            handleLoginResponse(response);
                                        }

                                        public void handleLoginResponse(LoginResponse ret) {
                                            //cache
                                            PreferenceUtils.getInstance(context).putString("token", ""+ret.token);
                                            // new_ == 1 marks a newly created account and is
                                            // reported to analytics.
                                            if(ret.new_ == 1){
                                                AccountManager.getInstance().onNewAccount(context);
                                            }

                                            MFSdk.getInstance().AutoLogin(context,null);

                                        }

                                        @Override
                                        public void onFaild(int code,String message) {

                                            // The failure is only passed on; unlike password
                                            // login, no toast is shown here.
                                            MFSdk.getInstance().LoginFail(code,message);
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
				Logger.d(TAG, "FBLoginError"+error.toString());
		      }
          });
    	    // Requests the public profile and email read permissions; the outcome arrives in the
    	    // callback registered above.
    	    LoginManager.getInstance().logInWithReadPermissions(
    	    		activity, 
    	    		Arrays.asList("public_profile","email"));
    }


}
