/*
 * Runs server requests on a shared pool of worker threads and hands every callback to the main
 * thread through a Handler on the main looper. The typed post parses the text from m.b as a JSON
 * object, routes it by messageCode and converts data to the requested class. The string post
 * passes that text on unparsed. In both, any exception inside the worker's try becomes onFaild
 * with code -1 and the exception's message. A static permission flag is also kept here for other
 * classes to read.
 */
package com.dropbox.mfsdk.request;

import android.os.Handler;
import android.os.Looper;

import com.a.a.m;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dropbox.mfsdk.callback.RequestCallback;
import com.dropbox.mfsdk.callback.StringCallback;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends account server requests on a worker thread and answers on the main thread.
 */
public class RequestHelper {

    private static final int SUCCESS = 10000;

    /**
     * At most three requests run at once and later ones wait in the pool's queue; the pool is
     * static, so all callers share it.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Starts false; DeviceUtil reads it to decide whether the external-storage copy of the device
     * id is read and written.
     */
    private static boolean permissionGranted;

    public static void setPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static boolean isPermissionGranted() {
        return permissionGranted;
    }

    /**
     * Answers messageCode 10000 with `data` as T, any other code with onFaild(messageCode, message)
     * and a failed request with onFaild(-1, reason).
     */
    public static <T> void post(final String url, final Map<String, String> params, final Class<T> type,
                                final RequestCallback<T> cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = JSON.parseObject(m.b(url, params));
                    // getIntValue yields 0 for a missing messageCode, so such a reply goes to
                    // onFaild with code 0 and whatever message it carries.
                    final int code = answer.getIntValue("messageCode");
                    if (code == SUCCESS) {
                        // Conversion runs on the worker inside the try, so data that does not fit
                        // type is reported as onFaild(-1, ...) and is not thrown on the main
                        // thread.
                        final T data = answer.getObject("data", type);
                        onMain(new Runnable() {
                            @Override
                            public void run() {
                                cb.onSuccess(data);
                            }
                        });
                    } else {
                        fail(cb, code, answer.getString("message"));
                    }
                } catch (Exception e) {
                    // getMessage() may be null, so callbacks must accept a null message.
                    fail(cb, -1, e.getMessage());
                }
            }
        });
    }

    /**
     * Answers with the raw response body, or onFaild(-1, reason) when the request fails.
     */
    public static void post(final String url, final Map<String, String> params, final StringCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = m.b(url, params);
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            cb.onSuccess(body);
                        }
                    });
                } catch (final Exception e) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFaild(-1, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private static void fail(final RequestCallback<?> cb, final int code, final String message) {
        onMain(new Runnable() {
            @Override
            public void run() {
                cb.onFaild(code, message);
            }
        });
    }

    private static void onMain(Runnable task) {
        // Each task is posted to the main looper's queue and runs after the work already queued
        // there.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
