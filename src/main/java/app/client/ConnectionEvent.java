/*
 * fromOrdinal indexes values() directly, so the constant order must match the library's and an
 * ordinal outside 0..3 throws.
 */
package app.client;

/**
 * State of the control (server) connection, in the order of MdgLib.ControlState.
 */
public enum ConnectionEvent {
    control_not_desired,
    control_connecting,
    control_connected,
    control_failed;

    public static ConnectionEvent fromOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
