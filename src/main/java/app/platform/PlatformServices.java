/*
 * Besides log messages, declares resetNetworkType, which takes and returns nothing.
 */
package app.platform;

/**
 * Services the host platform gives the shared code: diagnostic log lines.
 */
public interface PlatformServices {
    StringBuilder newLogMessage(String tag);

    void resetNetworkType();
}
