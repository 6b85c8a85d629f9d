/*
 * Each milestone writes one fixed info line under the Telemetry tag; nothing is stored or counted.
 */
package com.obronex.cumulus.metrics;

import android.util.Log;

/**
 * Connection milestones, written to the log.
 */
public class Telemetry {

    public static void onRoutingConnected() {
        Log.i("Telemetry", "routing connected");
    }

    public static void onControlConnected() {
        Log.i("Telemetry", "control connected");
    }
}
