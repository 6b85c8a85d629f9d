// Stand-in for AppCenter's ingestion.models.one.CommonSchemaLog.
package com.microsoft.appcenter.ingestion.models.one;

import com.microsoft.appcenter.ingestion.models.Log;

public abstract class CommonSchemaLog implements Log {

    private final Extensions ext = new Extensions();
    private Object tag;

    public Extensions getExt() {
        return ext;
    }

    @Override
    public Object getTag() {
        // Always null here, with no setTag, which AppCenter's logs have.
        return tag;
    }
}
