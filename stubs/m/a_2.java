// Stand-in for androidx.core.app.ActivityCompat (minified as m.a_2).
package m;

import android.app.Activity;

public class a_2 {
    /** requestPermissions */
    public static void k(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** shouldShowRequestPermissionRationale */
    public static boolean l(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
