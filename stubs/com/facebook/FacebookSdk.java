// Stand-in for the Facebook SDK settings: keeps the debug switch and log categories it is given.
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public class FacebookSdk {

    private static boolean debugEnabled;
    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<>();

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
