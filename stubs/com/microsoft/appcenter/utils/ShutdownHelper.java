// Stand-in for AppCenter's utils.ShutdownHelper: shutdown ends the process.
package com.microsoft.appcenter.utils;

import android.os.Process;

public final class ShutdownHelper {

    private ShutdownHelper() {
    }

    public static void shutdown(int status) {
        Process.killProcess(Process.myPid());
        System.exit(status);
    }
}
