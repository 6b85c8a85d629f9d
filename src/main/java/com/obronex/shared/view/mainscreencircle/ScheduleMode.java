/*
 * Schedule modes; the circle view draws period arcs only for AT_HOME, ASLEEP and AWAY.
 */
package com.obronex.shared.view.mainscreencircle;

public enum ScheduleMode {
    AT_HOME,
    AWAY,
    PAUSE,
    VACATION,
    ASLEEP,
    MANUAL,
    UNKNOWN
}
