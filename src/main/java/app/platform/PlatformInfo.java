/*
 * Read-only queries; callers get flags, the Android Context and the application id.
 */
package app.platform;

import android.content.Context;

/**
 * What the host platform tells about the running app.
 */
public interface PlatformInfo {
    boolean isLoggingEnabled();

    boolean isDebugEnabled();

    Context getContext();

    boolean isTestMode();

    String getApplicationId();
}
