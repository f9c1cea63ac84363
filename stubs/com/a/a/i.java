// Stand-in for an outside HTTP client library (names shortened as in the library): the settings
// builder. It keeps the timeouts, the headers sent on every request and the retry count; com.a.a.m
// sends with them.
package com.a.a;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class i {

    int d;
    int e;
    int f;
    final Map<String, String> g = new LinkedHashMap<String, String>();

    public static i a(Context context) {
        return new i();
    }

    /** Connect timeout in ms. */
    public i a(int ms) {
        d = ms;
        return this;
    }

    /** Read timeout in ms. */
    public i b(int ms) {
        e = ms;
        return this;
    }

    public i a(com.a.a.b.d part) {
        return this;
    }

    public i a(com.a.a.c.d part) {
        return this;
    }

    /** A header sent on every request. */
    public i a(String name, String value) {
        g.put(name, value);
        return this;
    }

    /** Retries after a failed attempt. */
    public i c(int retries) {
        f = retries;
        return this;
    }

    public i a() {
        return this;
    }
}
