/*
 * Encrypts the account and password with CryptoUtil, Base64-encodes each result and writes both to
 * the private "info" preferences in a single apply.
 */
package com.dropbox.mfsdk.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Keeps the last account and password, encrypted, for the login form (prefs "info")
 */
public class CredentialStore {

    public static void save(Context context, String account, String password) {
        try {
            context.getSharedPreferences("info", Context.MODE_PRIVATE).edit()
                    .putString("sharep", encode(account))
                    .putString("sharep1", encode(password))
                    .apply();
        } catch (GeneralSecurityException e) {
            // Both values are encoded while the edit chain is built, so if either encode fails,
            // apply is never reached and neither value is written.
            Logger.e("CredentialStore", e.getMessage());
        }
    }

    private static String encode(String text) throws GeneralSecurityException {
        // A fresh random IV per call means saving the same text twice stores different strings.
        return Base64.encodeToString(CryptoUtil.encrypt(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }
}
