// Stand-in for AppCenter's ingestion.models.one.PartAUtils: getTargetKey is the part of a target token
// before its first dash.
package com.microsoft.appcenter.ingestion.models.one;

public final class PartAUtils {

    private PartAUtils() {
    }

    public static String getTargetKey(String targetToken) {
        return targetToken.split("-")[0];
    }
}
