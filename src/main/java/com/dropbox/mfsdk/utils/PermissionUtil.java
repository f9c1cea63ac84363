/*
 * Checks a set of runtime permissions. If all are held, the callback is answered at once.
 * Otherwise the callback is stored in a static map under the request code, and
 * RequestPermissionActivity is started with the permissions and the code as extras. handleResult
 * later removes the callback by code and reports the outcome. Each code holds one pending
 * callback, and a second request with the same code replaces the first.
 */
package com.dropbox.mfsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dropbox.mfsdk.view.RequestPermissionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime permissions: missing ones are asked for by RequestPermissionActivity, whose result comes
 * back through handleResult
 */
public class PermissionUtil {

    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions, boolean doNotAskAgainSelected);
    }

    private static final Map<Integer, PermissionCallback> callbacks = new HashMap<>();

    public static void request(Context context, int requestCode, String[] permissions, PermissionCallback callback) {
        boolean granted = true;
        for (String permission : permissions) {
            // The loop continues after a miss; one missing permission sends the whole set to the
            // activity, including those already granted.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onPermissionGranted();
            return;
        }
        callbacks.put(requestCode, callback);
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.putExtra("permissions", permissions);
        intent.putExtra("requestCode", requestCode);
        context.startActivity(intent);
    }

    public static void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Removing the callback makes each one fire at most once; a repeated or unknown request
        // code is ignored.
        PermissionCallback callback = callbacks.remove(requestCode);
        if (callback == null) return;
        // An empty result array means the request was interrupted; it is reported as all denied,
        // without the do-not-ask flag.
        if (grantResults.length == 0) {
            callback.onPermissionDenied(permissions, false);
            return;
        }
        List<String> denied = new ArrayList<>();
        boolean doNotAskAgain = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                // When the platform gives no rationale to show after a denial, this is read as the
                // user having chosen not to be asked again; one such permission sets the flag for
                // the whole result.
                if (!activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    doNotAskAgain = true;
                }
            }
        }
        if (denied.isEmpty()) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied(denied.toArray(new String[0]), doNotAskAgain);
        }
    }
}
