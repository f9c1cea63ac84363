/*
 * Loads a whole file from the app's assets as one string.
 */
package com.dropbox.mfsdk.assets;

import android.content.Context;

import com.dropbox.mfsdk.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AssetUtil {

    /**
     * @return the asset's text without surrounding white space, or null when it cannot be read
     */
    public static String readAsset(Context context, String fileName) {
        // try-with-resources closes the stream whether reading succeeds or throws.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Each read copies only the n bytes it got (up to 1024) and stops when read returns
            // -1.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 and then trimmed, e.g. "google\n" becomes "google".
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            Logger.e("AssetUtil", e.getMessage());
            return null;
        }
    }
}
