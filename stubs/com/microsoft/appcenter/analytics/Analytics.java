// Stand-in for AppCenter's com.microsoft.appcenter.analytics.Analytics: trackEvent writes the event
// to the log (no AppCenter service here); getEnabledPreferenceKeyPrefix gives the prefix of the per-target "enabled" preference key.
package com.microsoft.appcenter.analytics;

import android.util.Log;

public class Analytics {

    private static Analytics instance;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public static void trackEvent(String name) {
        Log.i("AppCenterAnalytics", "Event: " + name);
    }

    String getEnabledPreferenceKeyPrefix() {
        return "enabled_Analytics/";
    }
}
