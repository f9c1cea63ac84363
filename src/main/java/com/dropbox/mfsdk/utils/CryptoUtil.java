/*
 * Encrypts and decrypts byte arrays with AES in GCM mode. The key is rebuilt on each call from a
 * SHA-256 hash of a fixed string, so it is the same across runs and decrypt can read what encrypt
 * wrote. encrypt writes a random IV and then the cipher text; decrypt reads them back in that
 * order.
 */
package com.dropbox.mfsdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with an app-local key; the output is the 12-byte IV followed by the cipher text
 */
public class CryptoUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes to the cipher text, so encrypting 5 bytes gives 12 + 5 + 16 = 33
     * bytes of output.
     */
    private static final int TAG_BITS = 128;

    public static byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(data);
        // copyOf places the IV at the front of an array of the full length; arraycopy then fills
        // the rest from index 12.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return out;
    }

    public static byte[] decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is taken from the first 12 bytes; if any later byte has been changed, the tag
        // check in doFinal throws an AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest("com.dropbox.mfsdk.utils.CredentialStore".getBytes(StandardCharsets.UTF_8));
        // SHA-256 gives 32 bytes, so this is a 256-bit AES key.
        return new SecretKeySpec(hash, "AES");
    }
}
