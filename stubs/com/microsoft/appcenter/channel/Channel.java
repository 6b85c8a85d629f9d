// Stand-in for AppCenter's com.microsoft.appcenter.channel.Channel: listeners see each log before it is sent.
package com.microsoft.appcenter.channel;

import com.microsoft.appcenter.ingestion.models.Log;

public interface Channel {

    void addListener(Listener listener);

    interface Listener {
        void onPreparingLog(Log log, String groupName);
    }
}
