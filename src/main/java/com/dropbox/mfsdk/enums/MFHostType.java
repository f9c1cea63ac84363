/*
 * Server choice; TEST adds the test/ prefix in RemoteRequestUrl.host().
 */
package com.dropbox.mfsdk.enums;

public enum MFHostType {
    RELEASE, TEST
}
