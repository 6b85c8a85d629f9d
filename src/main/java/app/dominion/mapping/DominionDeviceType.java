/*
 * Lists the device entity types that register values can come from; each constant's code is the
 * numeric entity id compared against incoming data.
 */
package app.dominion.mapping;

public enum DominionDeviceType
{
    DEVICEGLOBAL(0),
    TESTANDPRODUCTION(1),
    WIFI(2),
    MDG(3),
    SOFTWAREUPDATE(4),
    DOMINION_SYSTEM(5),
    DOMINION_HEATING(6),
    DOMINION_SCHEDULER(7),
    DOMINION_LOGS(8);

    /**
     * Wire value for this entity type; applyMappings compares it against each incoming entity id.
     */
    public final int code;

    DominionDeviceType(int code)
    {
        this.code = code;
    }
}
