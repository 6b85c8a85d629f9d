// Stand-in for AppCenter's com.microsoft.appcenter.channel.AbstractChannelListener: doing nothing unless
// overridden.
package com.microsoft.appcenter.channel;

import com.microsoft.appcenter.ingestion.models.Log;

public abstract class AbstractChannelListener implements Channel.Listener {

    @Override
    public void onPreparingLog(Log log, String groupName) {
    }
}
