// Stand-in for a part of an outside HTTP client library (names shortened as in the library).
// The SDK only switches it off; the stand-in keeps the flag.
package com.a.a.c;

import android.content.Context;

public class d {

    boolean a;

    public d(Context context) {
    }

    public d a(boolean enabled) {
        a = enabled;
        return this;
    }
}
