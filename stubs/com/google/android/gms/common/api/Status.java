// Stand-in for a Google Play services call status.
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;
    private final String statusName;

    public Status(int statusCode, String statusName) {
        this.statusCode = statusCode;
        this.statusName = statusName;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusName + " (" + statusCode + ")}";
    }
}
