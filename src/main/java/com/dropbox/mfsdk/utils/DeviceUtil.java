/*
 * Returns a device id taken from the first of these that has one: the external-storage file (only
 * when RequestHelper's permission flag is set), the SDK preferences, or a new random UUID. The
 * chosen id is written back to preferences on every call. It is also written to the file when the
 * flag is set and the file gave nothing, so both copies end up holding the same value.
 */
package com.dropbox.mfsdk.utils;

import android.content.Context;
import android.os.Environment;

import com.dropbox.mfsdk.request.RequestHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id per device. With storage permission it is kept in external storage as well, so it
 * survives a reinstall.
 */
public class DeviceUtil {

    private static final String KEY = "device_id";
    private static final String FILE = ".mfsdk/device_id";

    public static String getDeviceId(Context context) {
        PreferenceUtils preferences = PreferenceUtils.getInstance(context);
        String id = preferences.get(KEY);
        File file = new File(Environment.getExternalStorageDirectory(), FILE);
        // A file id wins over the stored preference, so after a reinstall the earlier id returns
        // as soon as the flag is set.
        String kept = RequestHelper.isPermissionGranted() ? read(file) : null;
        if (kept != null) {
            id = kept;
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        preferences.putString(KEY, id);
        // Writing only when the file gave nothing leaves an existing file as it is; preferences
        // have already been updated above.
        if (kept == null && RequestHelper.isPermissionGranted()) {
            write(file, id);
        }
        return id;
    }

    private static String read(File file) {
        if (!file.exists()) return null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            // Only the first line counts, trimmed; an empty or blank file counts as absent, so the
            // id is written over it.
            return line == null || line.trim().isEmpty() ? null : line.trim();
        } catch (IOException e) {
            Logger.e("DeviceUtil", e.getMessage());
            return null;
        }
    }

    private static void write(File file, String id) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(id.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.e("DeviceUtil", e.getMessage());
        }
    }
}
