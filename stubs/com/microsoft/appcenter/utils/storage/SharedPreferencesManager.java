// Stand-in for AppCenter's utils.storage.SharedPreferencesManager.
// Nothing initialises AppCenter's preference file here, so the default is returned.
package com.microsoft.appcenter.utils.storage;

import android.content.SharedPreferences;

public final class SharedPreferencesManager {

    private static SharedPreferences preferences;

    private SharedPreferencesManager() {
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences == null ? defValue : preferences.getBoolean(key, defValue);
    }
}
