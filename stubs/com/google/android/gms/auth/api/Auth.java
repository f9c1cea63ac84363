// Stand-in for Google sign-in: nobody is signed in (the sign-in is cancelled) unless a test sets the account
// and the sign-in screen returns a result.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static class GoogleSignInApi {

        private static GoogleSignInAccount signedInAccount;

        /** Test hook: the Google account the next sign-ins pick (null id: nobody, sign-in is cancelled). */
        public static synchronized void setSignedInAccount(String id, String email, String displayName) {
            signedInAccount = id == null ? null : new GoogleSignInAccount(id, email, displayName);
        }

        public static Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public static synchronized GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || signedInAccount == null) {
                return new GoogleSignInResult(null, new Status(12501, "SIGN_IN_CANCELLED"));
            }
            return new GoogleSignInResult(signedInAccount, new Status(0, "SUCCESS"));
        }
    }
}
