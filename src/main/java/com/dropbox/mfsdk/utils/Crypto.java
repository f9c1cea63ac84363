/*
 * Builds request signatures from a parameter map plus the app key read from MFSdk.mfContext, which
 * has to be set before any signing. signParams copies a string map so both entry points share
 * sign.
 */
package com.dropbox.mfsdk.utils;

import com.dropbox.mfsdk.MFSdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signatures: the values in sorted key order, concatenated, plus the app key; MD5 as lower-case hex
 */
public class Crypto {

    public static String sign(Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        // The TreeMap orders entries by key and only values are appended, so {b=2, a=1} yields
        // "12" before the key; a null value appends "null".
        for (Object value : new TreeMap<>(params).values()) {
            builder.append(String.valueOf(value));
        }
        return md5(builder.append(MFSdk.mfContext.appKey).toString());
    }

    public static String signParams(Map<String, String> params) {
        return sign(new TreeMap<String, Object>(params));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte into 0 to 255, and %02x pads it, so 0x0f prints as
                // 0f and every byte gives two digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a MessageDigest every Java platform must provide, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }
}
