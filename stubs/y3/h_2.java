// Stand-in for AppCenter's utils.ShutdownHelper (minified y3.h): a = shutdown, ending the process.
package y3;

import android.os.Process;

public final class h_2 {

    private h_2() {
    }

    public static void a(int status) {
        Process.killProcess(Process.myPid());
        System.exit(status);
    }
}
