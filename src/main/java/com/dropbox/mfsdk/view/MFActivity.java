/*
 * Single full-screen activity that hosts each SDK screen, chosen by the integer extra "V" and
 * filled with the string extras "R" and "P". While it runs it puts its own loading dialog into
 * MFSdk.mProgressDialog and restores the previous one in finish. It also receives activity results
 * for Facebook login, Google Sign-In (request 1009) and the web view file chooser (request 9001),
 * and it forwards permission results to PermissionUtil. Screens are swapped in place through
 * showView, which child views call to move between pages.
 */
package com.dropbox.mfsdk.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dropbox.mfsdk.AccountApi;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.analytics.AccountManager;
import com.dropbox.mfsdk.callback.RequestCallback;
import com.dropbox.mfsdk.fcm.FcmPush;
import com.dropbox.mfsdk.floatwindow.FloatWindowView;
import com.dropbox.mfsdk.model.LoginResponse;
import com.dropbox.mfsdk.utils.Logger;
import com.dropbox.mfsdk.utils.PermissionUtil;
import com.dropbox.mfsdk.utils.PreferenceUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class MFActivity extends FragmentActivity {

    private FrameLayout rootLayout;
    public GoogleApiClient googleApiClient;
    /**
     * The SDK-wide progress dialog that was set before this activity started; put back in finish.
     */
    private LoadingDialog previousProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //定義全螢幕參數
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        //設置當前Activity界面全屏顯示
        Window window = getWindow();
        window.setFlags(flag, flag);

        // The navigation bar is hidden again on every system UI visibility change, so it does not
        // stay visible after the user swipes it in.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                MFSdk.getInstance().hideNav(MFActivity.this);
            }
        });
        previousProgressDialog = MFSdk.mProgressDialog;
        // Creating the new loading dialog dismisses whatever LoadingDialog was shown before, since
        // only one instance is kept.
        MFSdk.mProgressDialog = LoadingDialog.createLoadingDialog(this);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackground(null);
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches that no child view handles are consumed by the root instead of passing
                // further.
                return true;
            }
        });
        setContentView(rootLayout);
        ActivityHelper.setUp(this);
        MFSdk.getInstance().hideNav(this);
        // A missing "V" extra gives -1, which falls to the default branch and closes the activity
        // at once.
        openPage(getIntent().getIntExtra("V", -1));
    }

    private void openPage(int view) {
        switch (view) {
            case 101://登入選擇
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestIdToken(FcmPush.OAUTH_ID)
                        .build();
                // enableAutoManage ties the client's connect and disconnect to this activity's
                // lifecycle; the sign-in result later comes back through onActivityResult with
                // request code 1009.
                googleApiClient = new GoogleApiClient.Builder(this)
                        .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                Logger.e("GOOGLE CLIENT BUILDER", connectionResult.toString());
                            }
                        })
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
                showView(new LoginOptionsView(this));
                break;

            case 102://建立浮動視窗
                showView(new FloatWindowView(MFSdk.mContext, this, getIntent().getStringExtra("R")));
                break;
            case 105:
                showView(new WebPageView(this, this, getIntent().getStringExtra("R")));
                break;
            case 103:
                showView(new AccountLoginView(this, this, getIntent().getStringExtra("R"), getIntent().getStringExtra("P")));
                break;
            case 104:
                showView(new AccountLoginView(this, this, getIntent().getStringExtra("R"), getIntent().getStringExtra("P")));
                break;
            case 1021:
                // Same as 102 except the activity is first locked to portrait.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                showView(new FloatWindowView(MFSdk.mContext, this, getIntent().getStringExtra("R")));
                break;

            default:
                finish();
                break;
        }
    }

    public void showView(View view) {
        // Only one screen is shown at a time; the previous one is removed, not kept on a back
        // stack.
        rootLayout.removeAllViews();
        rootLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtil.handleResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void finish() {
        // Dismisses this activity's own loading dialog before the field is switched back to the
        // earlier one.
        if (MFSdk.mProgressDialog != null && MFSdk.mProgressDialog.isShowing()) {
            MFSdk.mProgressDialog.dismiss();
        }
        super.finish();
        // Restored after super.finish, so other SDK code again uses the dialog that existed before
        // this activity opened.
        MFSdk.mProgressDialog = previousProgressDialog;
    }


    @Override
    public void onBackPressed() {
        // Back closes the whole activity instead of returning to an earlier screen; no failure is
        // reported to the SDK listener here.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook callback manager is a static set by LoginOptionsView and is given every
        // result, whatever the request code.
        if (LoginOptionsView.callbackManager != null) {
            LoginOptionsView.callbackManager.onActivityResult(requestCode, resultCode, data);
            Logger.i("FACE BOOK LOGIN RESULT", data != null ? data.getDataString() : null);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Handle Google Login
        if (requestCode == 1009) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Logger.i("GOOGLE LOGIN STATUS", "" + result.getStatus());
            handleSignInResult(result);
            // Output from file chooser
        } else if (requestCode == 9001) {
            handleFileChooserResult(requestCode, resultCode, data);
        }
    }

    /**
     * Google Login Result
     *
     * @param result
     */
    private void handleSignInResult(GoogleSignInResult result) {
        // A failed or cancelled sign-in is ignored here: no callback or failure report is made.
        if (result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();
            try {
                // The activity is closed before the network call, so the callbacks use only the
                // activity as a context, not its views.
                finish();
                Logger.d("accountID", acct.getId());
                AccountApi.googleSignIn(acct.getId(), acct.getEmail(), acct.getDisplayName(),
                        new RequestCallback<LoginResponse>() {
                            @Override
                            public void onSuccess(LoginResponse response) {
                                handleLoginResponse(response);
                            }

                            public void handleLoginResponse(LoginResponse response) {
                                // A null token is stored as the text "null".
                                PreferenceUtils.getInstance(MFActivity.this)
                                        .putString("token", response.token + "");
                                if (response.new_ == 1) {
                                    AccountManager.getInstance().onNewAccount(MFActivity.this);
                                }
                                MFSdk.getInstance().AutoLogin(MFActivity.this, null);
                            }

                            @Override
                            public void onFaild(int code, String message) {
                                MFSdk.getInstance().LoginFail(code, message);
                            }
                        });
            } catch (Exception e) {
                Logger.d("SignInException", e.getMessage());
            }
        }
    }

    // 處理檔案選擇器回傳的結果
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        // From Lollipop the web view's chooser expects an array of Uris; older versions expect a
        // single Uri through the other callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (MFWebView.filePathCallback == null) {
                    return;
                }
                if (data == null || data.getData() == null) {
                    // With no returned data, the photo path set when the camera was offered is
                    // used instead, e.g. after taking a picture with the camera app.
                    if (MFWebView.cameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(MFWebView.cameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // A cancelled chooser passes null, which tells the page no file was picked.
            MFWebView.filePathCallback.onReceiveValue(results);
            // Cleared so a later chooser request can set a new callback.
            MFWebView.filePathCallback = null;
        } else {
            if (MFWebView.uploadMessage == null) {
                return;
            }
            // Null is passed on cancel or when no data came back.
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            MFWebView.uploadMessage.onReceiveValue(result);
            MFWebView.uploadMessage = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
