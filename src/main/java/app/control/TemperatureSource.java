/*
 * Adds measured temperatures, per SetpointMode and current, to the inherited setpoint queries.
 */
package app.control;

import app.dominion.mapping.SetpointMode;

/**
 * A room that measures a temperature and heats toward its setpoints.
 */
public interface TemperatureSource extends SetpointSource {
    double getTemperatureFor(SetpointMode mode);

    double getCurrentTemperature();
}
