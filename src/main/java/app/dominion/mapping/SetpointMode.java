/*
 * Maps control sources onto setpoints; the warning and floor constants are never returned by
 * fromControlSource.
 */
package app.dominion.mapping;

/**
 * The setpoints a thermostat keeps, one per mode, plus the warning and floor limits.
 */
public enum SetpointMode {
    AT_HOME,
    TEMPORARY_AT_HOME,
    AWAY,
    PAUSE,
    VACATION,
    MANUAL,
    TEMPERATURE_WARNING,
    MIN_FLOOR,
    MAX_FLOOR;

    /**
     * The setpoint that a control source heats to; null when the source has none.
     */
    public static SetpointMode fromControlSource(ControlSource source) {
        if (source == null) {
            return null;
        }
        switch (source) {
            case AtHome:
                return AT_HOME;
            case AtHomeOverride:
                return TEMPORARY_AT_HOME;
            case Away:
                return AWAY;
            case Manual:
                return MANUAL;
            case Vacation:
                return VACATION;
            case Pause:
                return PAUSE;
            // Configuring, Fatal, Off, ManualOn and ManualOff have no setpoint here, so callers
            // must handle null for them as for a null source.
            default:
                return null;
        }
    }
}
