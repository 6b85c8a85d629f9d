/*
 * Implemented by Thermostat, which returns null once the window has ended.
 */
package app.dominion.mapping;

import java.util.Date;

public interface OverrideWindow {
    Date getOverrideStartTime();

    Date getOverrideEndTime();
}
