/*
 * Keeps the platform info and services in static fields; setup assigns both at once, and a second
 * call replaces the earlier pair.
 */
package app.core;

import app.platform.PlatformInfo;
import app.platform.PlatformServices;

/**
 * Holds the platform's info and services, set once the application starts.
 */
public class Environment {

    private static PlatformInfo info;
    private static PlatformServices services;

    public static void setup(PlatformInfo platformInfo, PlatformServices platformServices) {
        info = platformInfo;
        services = platformServices;
    }
}
