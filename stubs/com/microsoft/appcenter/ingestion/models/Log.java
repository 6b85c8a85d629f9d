// Stand-in for AppCenter's com.microsoft.appcenter.ingestion.models.Log.
package com.microsoft.appcenter.ingestion.models;

public interface Log {
    Object getTag();
}
