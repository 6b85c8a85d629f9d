// Stand-in for AppCenter's ingestion.models.one.AppExtension.
package com.microsoft.appcenter.ingestion.models.one;

/**
 * Unlike AppCenter's, no getters or serialization.
 */
public class AppExtension {

    private String id;
    private String ver;
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setName(String name) {
        this.name = name;
    }
}
