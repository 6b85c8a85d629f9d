// Stand-in for AppCenter's ingestion.models.one.UserExtension.
package com.microsoft.appcenter.ingestion.models.one;

/**
 * No getter, no serialization.
 */
public class UserExtension {

    private String localId;

    public void setLocalId(String localId) {
        this.localId = localId;
    }
}
