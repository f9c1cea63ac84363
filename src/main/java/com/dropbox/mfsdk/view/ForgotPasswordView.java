/*
 * Lets the user request a password reset email from inside the SDK activity and then returns to
 * the login screen. Layout and ids are looked up by name in the host package. The context passed
 * in must be the MFActivity itself, since it is cast to one and used to swap views.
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
import com.dropbox.mfsdk.callback.RequestCallback;

public class ForgotPasswordView extends LinearLayout implements View.OnClickListener {

    private MFActivity activity;
    private View rootView;
    private EditText emailInput;
    private int backId, findPswId;
    private Context context;
    private Resources resources;
    private String packageName;

    public ForgotPasswordView(Context context) {
        super(context);
        this.context = context;
        // Throws ClassCastException if the view is created with any context other than an
        // MFActivity.
        activity = (MFActivity) context;
        initView();
    }

    public void initView() {
        resources = context.getResources();
        packageName = context.getPackageName();

        // Ids are looked up before inflation; onClick compares against these values, so they must
        // match the ids in the inflated layout.
        findPswId = resources.getIdentifier("find_psw", "id", packageName);
        backId = resources.getIdentifier("back", "id", packageName);

        rootView = LayoutInflater.from(context).inflate(resources.getIdentifier("mf_forgot_password_layout", "layout", packageName), this);
        emailInput = rootView.findViewById(resources.getIdentifier("email", "id", packageName));
        rootView.findViewById(backId).setOnClickListener(this);
        rootView.findViewById(findPswId).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backId) {
            // Back rebuilds a fresh LoginView rather than restoring an earlier one, so any text
            // typed there before is lost.
            activity.showView(new LoginView(activity,0,0));
        } else if (v.getId() == findPswId) {
            // The email is sent as typed, with no local format or empty check; validation is left
            // to the server response.
            AccountApi.forgotPassword(emailInput.getText().toString(), new RequestCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    // The message is a string resource looked up by name and passed as a resource
                    // id.
                    Toast.makeText(getContext(), resources.getIdentifier("mf_send_email_success", "string", packageName), Toast.LENGTH_LONG).show();
                    // Only a successful send leaves this screen; on failure the user stays here to
                    // retry.
                    activity.showView(new LoginView(activity,0,0));
                }

                @Override
                public void onFaild(int code, String message) {
                    // Prefixing with "" shows the text "null" instead of throwing when the server
                    // gives no message.
                    Toast.makeText(getContext(), "" + message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
