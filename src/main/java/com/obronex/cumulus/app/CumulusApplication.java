/*
 * Process-wide entry point. onCreate stores the instance that the static getters return and builds
 * the AppState. It then starts the client proxy, the cloud connection, the environment, TpaSetup
 * and push notification setup, in that order. The static accessors all use instance, so they are
 * only usable after onCreate. Before that, getAppContext, getPreferences and isDebugBuild throw
 * NullPointerException, while getInstance and getContext return null.
 */
package com.obronex.cumulus.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.obronex.cumulus.push.FirebaseNotificationService;

import app.client.MdgClient;
import app.client.MdgProxy;
import app.session.AppState;
import app.ui.AppEnvironment;
import io.tpa.tpalib.TpaSetup;

/**
 * The application: holds the instance the statics hand out, and starts what every screen relies
 * on (MdgProxy, the platform environment).
 */
public class CumulusApplication extends Application {

    private static CumulusApplication instance;
    private AppState appState;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appState = new AppState();
        // A corrupt stored key is dropped, so that a new one is made as on a first start.
        if (MdgClient.needsKeyReset(this)) {
            // commit writes synchronously, so the key is already removed from storage when the
            // next line runs.
            getSharedPreferences("mdgLibClient", MODE_PRIVATE).edit().remove("tdg.lib.private.key").commit();
        }
        // Every MdgProxy call fails until getInstance has run once.
        MdgProxy.getInstance(this);
        appState.startCloudConnection();
        AppEnvironment.register();
        TpaSetup.init(this);
        FirebaseNotificationService.createNotificationChannel(this);
        FirebaseNotificationService.refreshPushToken();
    }

    public static CumulusApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * The app's own settings (phone name, push token). Not HouseManager's "preferences" file,
     * which is cleared at every house selection.
     */
    public static SharedPreferences getPreferences() {
        // The name is the package name plus "_preferences", the same file Android's default shared
        // preferences use.
        return instance.getSharedPreferences(instance.getPackageName() + "_preferences", MODE_PRIVATE);
    }

    /**
     * Returns the same file as getPreferences.
     */
    public static SharedPreferences getAppPreferences() {
        return getPreferences();
    }

    public static boolean isDebugBuild() {
        // Reads the debuggable flag of the installed package, so the result follows the built
        // manifest rather than a compile-time constant.
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isTestMode() {
        return false;
    }

    public static boolean isRestrictedConfiguration() {
        return false;
    }

    public AppState getAppState() {
        return appState;
    }
}
