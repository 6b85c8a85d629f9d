// Stand-in for androidx.core.content.ContextCompat (minified as n.a_2).
package n;

import android.content.Context;

public class a_2 {
    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
