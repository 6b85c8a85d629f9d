/*
 * Lets callers test heating on any object implementing it, whatever its class.
 */
package app.capability;

/**
 * A room that reports whether it is heating now.
 */
public interface HeatingSource {
    boolean isHeating();
}
