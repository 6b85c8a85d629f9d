/*
 * Readers ask for the current mode's values or for a given SetpointMode; getModeTemperature is the
 * only return type here allowing null.
 */
package app.control;

import app.dominion.mapping.SetpointMode;

/**
 * Setpoints and their limits, per mode and for the current mode.
 */
public interface SetpointSource {
    double getCurrentSetpoint();

    double getCurrentMinimum();

    Double getModeTemperature();

    double getSetpointFor(SetpointMode mode);

    double getMinimumFor(SetpointMode mode);
}
