/*
 * Ordinal equals wire code: Configuring is 0, AtHomeOverride 8, ManualOff 10, so reordering
 * changes decoding.
 */
package app.dominion.mapping;

/**
 * What controls a room now. Declared in the wire order of SCHEDULER_CONTROL_INFO, codes 0..10.
 */
public enum ControlSource {
    Configuring,
    Manual,
    AtHome,
    Away,
    Vacation,
    Fatal,
    Pause,
    Off,
    AtHomeOverride,
    ManualOn,
    ManualOff
}
