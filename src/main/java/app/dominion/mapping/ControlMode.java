/*
 * Holds no data; each constant names one house-wide mode, with UNKNOWN first.
 */
package app.dominion.mapping;

/**
 * House-wide mode derived by HeatingController.updateMode.
 */
public enum ControlMode {
    UNKNOWN,
    AUTO,
    AT_HOME_OVERRIDE,
    MANUAL,
    VACATION,
    PAUSE
}
