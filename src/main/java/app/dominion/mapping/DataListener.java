/*
 * onDataUpdated forwards straight to applyMappings; subclasses implement applyMappings and may
 * override onDataUpdated to wrap it.
 */
package app.dominion.mapping;

/**
 * Receives the data model of a device session after each packet.
 */
public abstract class DataListener {

    public abstract void applyMappings(DeviceDataModel dataModel);

    public void onDataUpdated(DeviceDataModel dataModel) {
        applyMappings(dataModel);
    }
}
