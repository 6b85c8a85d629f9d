// Stand-in for the TPA SDK's io.tpa.tpalib.TpaManager: keeps the Config (the builder's defaults
// when none is given), tracks the app's activities with ActivityLifecycleTracker and writes the
// SDK's log lines to the console (android.util.Log). The SDK's per-activity check is skipped for
// activities marked TpaNoCheck; with no TPA server to ask, the check only logs the activity.
// No network.
package io.tpa.tpalib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import io.tpa.tpalib.lifecycle.ActivityEventListener;
import io.tpa.tpalib.lifecycle.ApplicationEventListener;
import io.tpa.tpalib.lifecycle.TpaNoCheck;

public final class TpaManager {

    private static TpaManager instance;

    private Config config;
    private ActivityLifecycleTracker tracker;

    public static synchronized TpaManager getInstance() {
        if (instance == null) {
            instance = new TpaManager();
        }
        return instance;
    }

    public void init(Context context, Config config) {
        this.config = config != null ? config : new Config.ConfigBuilder(null, null).build();
        if (tracker != null) {
            return;
        }
        tracker = new ActivityLifecycleTracker((Application) context.getApplicationContext());
        tracker.addApplicationListener(new ApplicationEventListener() {
            @Override
            public void onApplicationResumed() {
                log("DEBUG", "Application resumed");
            }

            @Override
            public void onApplicationStopped() {
                log("DEBUG", "Application stopped");
            }
        });
        tracker.addActivityListener(new ActivityEventListener() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!(activity instanceof TpaNoCheck)) {
                    log("DEBUG", "Check for %s", activity.getClass().getSimpleName());
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public void log(String level, String message, Object... args) {
        if (config == null || config.getLogOutput() != LogOutput.CONSOLE) {
            return;
        }
        String text = args == null || args.length == 0 ? message : String.format(message, args);
        int priority = "ERROR".equals(level) ? Log.ERROR : "WARN".equals(level) ? Log.WARN
                : "INFO".equals(level) ? Log.INFO : Log.DEBUG;
        Log.println(priority, "TPA", text);
    }
}
