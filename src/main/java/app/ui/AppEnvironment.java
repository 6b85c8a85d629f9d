/*
 * Registers one shared object as both the platform-info and the platform-services provider of the
 * core environment. Each method forwards to static helpers on the application class or on the log
 * message builder.
 */
package app.ui;

import android.content.Context;

import app.core.Environment;
import app.platform.PlatformInfo;
import app.platform.PlatformServices;
import app.wifi.LogMessageBuilder;

import com.obronex.cumulus.app.CumulusApplication;

/**
 * Exposes methods that determine capabilities of this app.
 */
public class AppEnvironment implements PlatformInfo, PlatformServices {

    private static AppEnvironment instance;

    /**
     * Creates the instance only on the first call but passes it to setup on every call, so
     * repeated registration re-runs setup with the same object.
     */
    public static void register() {

        if (instance == null)
            instance = new AppEnvironment();

        Environment.setup(instance, instance);
    }


    @Override
    public boolean isLoggingEnabled() {
        // Logging and debug both follow the debug-build flag, so they are switched on or off
        // together.
        return CumulusApplication.isDebugBuild();
    }

    @Override
    public boolean isDebugEnabled() {
        return CumulusApplication.isDebugBuild();
    }

    @Override
    public StringBuilder newLogMessage(String tag) {
        return LogMessageBuilder.newLogMessage(tag);
    }

    /**
     * {@inheritDoc}
     *
     * @return the application context.
     */
    @Override
    public Context getContext() {
        return CumulusApplication.getAppContext();
    }

    @Override
    public boolean isTestMode() {
        return CumulusApplication.isTestMode();
    }

    @Override
    public void resetNetworkType() {
        LogMessageBuilder.resetNetworkType();
    }

    /**
     * {@inheritDoc}
     *
     * @return the app's package name
     */
    @Override
    public String getApplicationId() {
        // A fixed string; it is not read from the context.
        return "com.obronex.smartapp";
    }

}
