// Stand-in for AppCenter's com.microsoft.appcenter.crashes.Crashes: saveUncaughtException is
// here written to the log (there is no AppCenter storage to save it to).
package com.microsoft.appcenter.crashes;

import android.util.Log;

public class Crashes {

    private static Crashes instance;

    public static synchronized Crashes getInstance() {
        if (instance == null) {
            instance = new Crashes();
        }
        return instance;
    }

    void saveUncaughtException(Thread thread, Throwable throwable) {
        Log.e("AppCenterCrashes", "Uncaught exception in thread " + thread.getName(), throwable);
    }
}
