// Stand-in for AppCenter's ingestion.models.one.DeviceExtension.
package com.microsoft.appcenter.ingestion.models.one;

/**
 * No getter, no serialization.
 */
public class DeviceExtension {

    private String localId;

    public void setLocalId(String localId) {
        this.localId = localId;
    }
}
