// Stand-in for an outside HTTP client library (names shortened as in the library): request logging
// switch and log tag, used by com.a.a.m.
package com.a.a;

public class j {

    static boolean b;
    static String c = "";

    public static void a(boolean enabled) {
        b = enabled;
    }

    public static void a(String tag) {
        c = tag;
    }
}
