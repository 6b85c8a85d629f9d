package com.obnefen.mdglib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MdgConfiguration {

    final Collection<ServiceEndpoint> endpoints;
    final Collection<String> pairingKeys;
    final String             deviceName;
    final int mtuSize;
    final int maxPayloadSize;

    /**
     * Copies into a new list, so later changes to the caller's collection do not affect this
     * configuration. Null stays null, meaning the setting is not sent.
     */
    static private Collection unmodifiableCopy(Collection src)
    {
        if (src != null)
            return Collections.unmodifiableCollection(new ArrayList(src));
        else return null;

    }

    /**
     * MdgConfiguration is used to set system operational parameters.
     * Set DeviceName always for easier recognition of devices
     * @param endpoints Set up how local services will be connected with clients.
     * @param pairing_keys Pairing keys is used to build a list of known devices.
     * @param deviceName Locally given name of the device.
     * @param mtuSize  Internal message block size. Default value is 128 bytes.
     * @param maxPayloadSize Defines the limit for each call to Mdg.sendData()
     *                       Default value is 1536 bytes.
     */
    public MdgConfiguration(Collection<ServiceEndpoint> endpoints, Collection<String> pairing_keys, String deviceName, int mtuSize, int maxPayloadSize)
    {
        this.endpoints = unmodifiableCopy(endpoints);
        this.pairingKeys = unmodifiableCopy(pairing_keys);
        this.deviceName = deviceName;
        // mtuSize and maxPayloadSize are not validated here; they are passed to native unchanged.
        this.mtuSize = mtuSize;
        this.maxPayloadSize = maxPayloadSize;
    }

    /**
     * MdgConfiguration is used to set system operational parameters.
     * Uses an mtuSize of 128 bytes and a maxPayloadSize of 1536 bytes.
     * @param endpoints Set up how local services will be connected with clients. (optional)
     * @param pairing_keys Pairing keys is used to build a list of known devices. (optional)
     * @param deviceName Locally given name of the device.
     */

    public MdgConfiguration(Collection<ServiceEndpoint> endpoints, Collection<String> pairing_keys, String deviceName)
    {
        // Defaults are an mtuSize of 128 and a maxPayloadSize of 1536.
        this(endpoints, pairing_keys, deviceName, 128, 1536);
    }

    public String getDeviceName() {
        return deviceName;
    }
    public Collection<ServiceEndpoint> getEndpoints() {
        return endpoints;
    }
    public Collection<String> getPairingKeys() {
        return pairingKeys;
    }

    public static class ServiceEndpoint
    {
        public ServiceEndpoint(String name, int port)
        {
            this.name = name;
            // Only the low 16 bits of port are encoded when the configuration is sent.
            this.port = port;
        }
        public final String name;
        public final int port;
    }


}
