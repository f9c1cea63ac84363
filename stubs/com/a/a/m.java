// Stand-in for an outside HTTP client library (names shortened as in the library): holds the
// installed settings and sends form POSTs with java.net.HttpURLConnection, using their timeouts,
// headers and retries, logging through android.util.Log when logging is on.
package com.a.a;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class m {

    private static i a = new i();

    public static void a(i settings) {
        a = settings;
    }

    /**
     * POSTs the params form-urlencoded (UTF-8) and returns the response body; retries on
     * IOException as many times as the settings say.
     */
    public static String b(String url, Map<String, String> params) throws IOException {
        IOException failure = null;
        for (int n = 0; n <= a.f; n++) {
            try {
                return c(url, params);
            } catch (IOException e) {
                failure = e;
                if (j.b) Log.w(j.c, "POST " + url + " attempt " + (n + 1) + " failed: " + e);
            }
        }
        throw failure;
    }

    private static String c(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            String value = entry.getValue() == null ? "" : entry.getValue();
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(a.d);
            connection.setReadTimeout(a.e);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            for (Map.Entry<String, String> header : a.g.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            if (j.b) Log.d(j.c, "POST " + url + " -> " + status);
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
