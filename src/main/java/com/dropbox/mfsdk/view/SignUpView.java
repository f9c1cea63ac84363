/*
 * Inflates mf_sign_up_layout and finds its views and ids by name at runtime through getIdentifier.
 * Sign-up sends the account, password and email through AccountApi.register. On success it stores
 * the token, tells AccountManager, saves the credentials encrypted, finishes the activity and
 * calls MFSdk's AutoLogin. A failure goes to LoginFail and shows a toast, and back swaps in a
 * LoginView.
 */
package com.dropbox.mfsdk.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dropbox.mfsdk.AccountApi;
import com.dropbox.mfsdk.MFSdk;
import com.dropbox.mfsdk.analytics.AccountManager;
import com.dropbox.mfsdk.callback.RequestCallback;
import com.dropbox.mfsdk.model.LoginResponse;
import com.dropbox.mfsdk.utils.CredentialStore;
import com.dropbox.mfsdk.utils.PreferenceUtils;
import com.dropbox.mfsdk.utils.StringResUtil;

/**
 * Registers a new account, then logs in with it as LoginView does.
 */
public class SignUpView extends LinearLayout implements View.OnClickListener {

    private MFActivity activity;
    private Context context;
    /**
     * Resolved once in initView and compared in onClick; getIdentifier returns 0 for a name it
     * does not find.
     */
    private int signUpButtonId;
    private int backButtonId;
    private EditText accountField;
    private EditText passwordField;
    private EditText emailField;

    public SignUpView(MFActivity activity) {
        super(activity);
        this.activity = activity;
        this.context = activity;
        initView();
    }

    private void initView() {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        signUpButtonId = resources.getIdentifier("sign_up", "id", packageName);
        backButtonId = resources.getIdentifier("back", "id", packageName);

        View rootView = LayoutInflater.from(context).inflate(resources.getIdentifier("mf_sign_up_layout", "layout", packageName), this);
        accountField = rootView.findViewById(resources.getIdentifier("account", "id", packageName));
        passwordField = rootView.findViewById(resources.getIdentifier("password", "id", packageName));
        emailField = rootView.findViewById(resources.getIdentifier("email", "id", packageName));
        rootView.findViewById(signUpButtonId).setOnClickListener(this);
        rootView.findViewById(backButtonId).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == signUpButtonId) {
            // Inputs are taken as typed, with no trimming or empty check here.
            final String account = accountField.getText().toString();
            final String password = passwordField.getText().toString();
            String email = emailField.getText().toString();
            AccountApi.register(account, password, email, new RequestCallback<LoginResponse>() {
                @Override
                public void onSuccess(LoginResponse response) {
                    // The token is stored as text under "token" in the SDK preferences; the "" +
                    // turns any token type into a string.
                    PreferenceUtils.getInstance(context).putString("token", "" + response.token);
                    AccountManager.getInstance().onNewAccount(context);
                    // Credentials are saved only after the server has accepted the registration.
                    CredentialStore.save(context, account, password);
                    // finish comes before AutoLogin, so this screen is already closing when login
                    // begins; AutoLogin gets the context and null.
                    activity.finish();
                    MFSdk.getInstance().AutoLogin(context, null);
                }

                @Override
                public void onFaild(int code, String message) {
                    // The SDK's login failure path is told first, then the user sees the reason.
                    MFSdk.getInstance().LoginFail(code, message);
                    // A null message, such as one from an exception without text, is replaced by
                    // the mf_net_exception string resource.
                    if (message == null) {
                        Toast.makeText(context, StringResUtil.getString(context, "mf_net_exception"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else if (view.getId() == backButtonId) {
            // Replaces this view with a fresh LoginView built with 0, 0.
            activity.showView(new LoginView(activity, 0, 0));
        }
    }
}
