/*
 * Sets up a WebView with JavaScript, a plain WebViewClient that keeps navigation inside the view,
 * and a chrome client that answers file inputs with a chooser. The chosen file comes back later
 * through the host activity's result, so the pending callback and the camera target are held in
 * static fields until then. Only one chooser can be pending at a time.
 */
package com.dropbox.mfsdk.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's web view: JavaScript on, pages stay inside, file inputs open a chooser (a file or a
 * camera photo) whose result MFActivity hands back (request 9001).
 */
public class MFWebView extends WebView {

    public static ValueCallback<Uri[]> filePathCallback;
    public static ValueCallback<Uri> uploadMessage;
    /**
     * Content URI string of the camera target made for the current chooser, or null when none
     * could be made.
     */
    public static String cameraPhotoPath;

    public MFWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser still pending gets null first, so the earlier file input is released
                // before its callback is replaced.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                Intent chooser = Intent.createChooser(params.createIntent(), null);
                Uri photo = null;
                try {
                    // Inserting an empty image row yields a URI the camera app can write the photo
                    // into; a refused insert is caught and leaves the chooser with files only.
                    photo = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                } catch (SecurityException e) {
                    // no storage permission: files only
                }
                cameraPhotoPath = photo == null ? null : photo.toString();
                if (photo != null) {
                    // The camera intent is offered next to the file picker, so the user chooses
                    // either in one dialog.
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{
                            new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photo)});
                }
                // The cast needs an Activity context. The result arrives under request code 9001,
                // which is the code the activity's result handling must look for.
                try {
                    ((Activity) getContext()).startActivityForResult(chooser, 9001);
                } catch (ActivityNotFoundException e) {
                    filePathCallback = null;
                    // Returning false tells WebView no chooser was shown; the field is cleared so
                    // a later chooser does not answer this callback.
                    return false;
                }
                return true;
            }
        });
    }
}
