// Stand-in for AppCenter's utils.storage.SharedPreferencesManager (minified c4.d): a = getBoolean.
// Nothing initialises AppCenter's preference file here, so the default is returned.
package c4;

import android.content.SharedPreferences;

public final class d_2 {

    private static SharedPreferences preferences;

    private d_2() {
    }

    public static boolean a(String key, boolean defValue) {
        return preferences == null ? defValue : preferences.getBoolean(key, defValue);
    }
}
