/*
 * Table of protocol numbers: apart from PING, callers read the instance fields of INSTANCE, and
 * the private constructor makes these two the only objects. Each pairing slot 0..9 has a
 * description and an id register, and each Wi-Fi scan slot 1..10 an SSID and a signal register.
 * Several fields are aliases of others (networkDevice, statusClassId, wifiListClassId, the
 * itemReservation names), so they always hold the same numbers as their sources.
 */
package app.dominion.mapping;

/**
 * Entity and register numbers used by the set-up, pairing and Wi-Fi scan code, and the register
 * that a keep-alive ping reads. Where a number names a register of PropertyId it is taken from
 * there; the Wi-Fi scan list (entity 0x0a) and the installer entity (0x0b) have numbers of their
 * own, distinct from every PropertyId.
 */
public final class Constants {

    /**
     * Its own type and property are both 0; it exists to give access to the instance fields.
     */
    public static final Constants INSTANCE = new Constants(0, 0);

    /** Keep-alive ping: a read request for the brand id, which every device holds. */
    public static final Constants PING = new Constants(DominionDeviceType.DEVICEGLOBAL.code, PropertyId.GLOBAL_BRANDID.code);

    /**
     * Entity and register code of a request, set by the constructor; PING carries the
     * device-global entity and the brand-id register.
     */
    public final int type;
    public final int property;

    /**
     * Pairing entity and its registers; slot n's description and id registers are pairingName n
     * and pairingRef n.
     */
    public final int pairingDevice = DominionDeviceType.MDG.code;
    public final int pairingCountProperty = PropertyId.MDG_PAIRING_COUNT.code;
    public final int pairingName0 = PropertyId.MDG_PAIRING_0_DESCRIPTION.code;
    public final int pairingName1 = PropertyId.MDG_PAIRING_1_DESCRIPTION.code;
    public final int pairingName2 = PropertyId.MDG_PAIRING_2_DESCRIPTION.code;
    public final int pairingName3 = PropertyId.MDG_PAIRING_3_DESCRIPTION.code;
    public final int pairingName4 = PropertyId.MDG_PAIRING_4_DESCRIPTION.code;
    public final int pairingName5 = PropertyId.MDG_PAIRING_5_DESCRIPTION.code;
    public final int pairingName6 = PropertyId.MDG_PAIRING_6_DESCRIPTION.code;
    public final int pairingName7 = PropertyId.MDG_PAIRING_7_DESCRIPTION.code;
    public final int pairingName8 = PropertyId.MDG_PAIRING_8_DESCRIPTION.code;
    public final int pairingName9 = PropertyId.MDG_PAIRING_9_DESCRIPTION.code;
    public final int pairingRef0 = PropertyId.MDG_PAIRING_0_ID.code;
    public final int pairingRef1 = PropertyId.MDG_PAIRING_1_ID.code;
    public final int pairingRef2 = PropertyId.MDG_PAIRING_2_ID.code;
    public final int pairingRef3 = PropertyId.MDG_PAIRING_3_ID.code;
    public final int pairingRef4 = PropertyId.MDG_PAIRING_4_ID.code;
    public final int pairingRef5 = PropertyId.MDG_PAIRING_5_ID.code;
    public final int pairingRef6 = PropertyId.MDG_PAIRING_6_ID.code;
    public final int pairingRef7 = PropertyId.MDG_PAIRING_7_ID.code;
    public final int pairingRef8 = PropertyId.MDG_PAIRING_8_ID.code;
    public final int pairingRef9 = PropertyId.MDG_PAIRING_9_ID.code;
    /**
     * The field names differ from the PropertyId names: clientRefProperty is the add-pairing
     * register and clientNameProperty the pairing-description register.
     */
    public final int removePairingProperty = PropertyId.MDG_REVOKE_SPECIFIC_PAIRING.code;
    public final int clientRefProperty = PropertyId.MDG_ADD_PAIRING.code;
    public final int clientNameProperty = PropertyId.MDG_PAIRING_DESCRIPTION.code;
    /**
     * Clock reads use the Dominion system entity with its system-time register.
     */
    public final int clockDevice = DominionDeviceType.DOMINION_SYSTEM.code;
    public final int currentTimeProperty = PropertyId.SYSTEM_TIME.code;
    public final int wifiDevice = DominionDeviceType.WIFI.code;
    public final int wifiKeyProperty = PropertyId.WIFI_CONNECT_KEY.code;
    public final int wifiSsidProperty = PropertyId.WIFI_CONNECT_SSID.code;
    /**
     * Written as plain numbers, not taken from PropertyId.
     */
    public final int wifiDhcpProperty = 0x0211;
    public final int wifiSecurityProperty = 0x0212;
    /**
     * Same entity code as wifiDevice.
     */
    public final int networkDevice = DominionDeviceType.WIFI.code;
    public final int adhocProperty = 0x0213;
    /**
     * Scan-list entity; wifiListClassId repeats it.
     */
    public final int systemDevice = 0x0a;
    /**
     * Scan registers carry the entity 0x0a in the high byte and the slot in the low byte: SSID
     * slot n is 0x0a00 + n, so slot 10 is 0x0a0a, and signal slot n is 0x0a10 + n, so slot 10 is
     * 0x0a1a.
     */
    public final int wifiScanSsid1 = 0x0a01;
    public final int wifiScanSsid2 = 0x0a02;
    public final int wifiScanSsid3 = 0x0a03;
    public final int wifiScanSsid4 = 0x0a04;
    public final int wifiScanSsid5 = 0x0a05;
    public final int wifiScanSsid6 = 0x0a06;
    public final int wifiScanSsid7 = 0x0a07;
    public final int wifiScanSsid8 = 0x0a08;
    public final int wifiScanSsid9 = 0x0a09;
    public final int wifiScanSsid10 = 0x0a0a;
    public final int wifiScanRssi1 = 0x0a11;
    public final int wifiScanRssi2 = 0x0a12;
    public final int wifiScanRssi3 = 0x0a13;
    public final int wifiScanRssi4 = 0x0a14;
    public final int wifiScanRssi5 = 0x0a15;
    public final int wifiScanRssi6 = 0x0a16;
    public final int wifiScanRssi7 = 0x0a17;
    public final int wifiScanRssi8 = 0x0a18;
    public final int wifiScanRssi9 = 0x0a19;
    public final int wifiScanRssi10 = 0x0a1a;
    /**
     * Installer entity; its own two items follow the same pattern, 0x0b01 and 0x0b02, while the
     * firmware and build items are global PropertyId registers.
     */
    public final int installerClassId = 0x0b;
    public final int itemInstallerSettingRestart = 0x0b01;
    public final int itemInstallerSettingsSSID = 0x0b02;
    public final int itemInstallerSettingsFW = PropertyId.GLOBAL_REVISION.code;
    public final int itemInstallerSettingsBuild = PropertyId.GLOBAL_SOFTWAREBUILDREVISION.code;
    /**
     * systemClassId is the device-global entity, not systemDevice; statusClassId is the Wi-Fi
     * entity.
     */
    public final int systemClassId = DominionDeviceType.DEVICEGLOBAL.code;
    public final int statusClassId = DominionDeviceType.WIFI.code;
    public final int itemReservationWifiConnected = PropertyId.WIFI_CONNECTED_STRENGTH.code;
    public final int wifiListClassId = systemDevice;
    /**
     * Aliases of the scan registers above, SSID and signal per slot; changing a wifiScan value
     * changes its alias too.
     */
    public final int itemReservationWifiSSID1 = wifiScanSsid1;
    public final int itemReservationWifiSSID2 = wifiScanSsid2;
    public final int itemReservationWifiSSID3 = wifiScanSsid3;
    public final int itemReservationWifiSSID4 = wifiScanSsid4;
    public final int itemReservationWifiSSID5 = wifiScanSsid5;
    public final int itemReservationWifiSSID6 = wifiScanSsid6;
    public final int itemReservationWifiSSID7 = wifiScanSsid7;
    public final int itemReservationWifiSSID8 = wifiScanSsid8;
    public final int itemReservationWifiSSID9 = wifiScanSsid9;
    public final int itemReservationWifiSSID10 = wifiScanSsid10;
    public final int itemReservationWifiSignalSSID1 = wifiScanRssi1;
    public final int itemReservationWifiSignalSSID2 = wifiScanRssi2;
    public final int itemReservationWifiSignalSSID3 = wifiScanRssi3;
    public final int itemReservationWifiSignalSSID4 = wifiScanRssi4;
    public final int itemReservationWifiSignalSSID5 = wifiScanRssi5;
    public final int itemReservationWifiSignalSSID6 = wifiScanRssi6;
    public final int itemReservationWifiSignalSSID7 = wifiScanRssi7;
    public final int itemReservationWifiSignalSSID8 = wifiScanRssi8;
    public final int itemReservationWifiSignalSSID9 = wifiScanRssi9;
    public final int itemReservationWifiSignalSSID10 = wifiScanRssi10;

    /**
     * Private, so INSTANCE and PING are the only objects.
     */
    private Constants(int type, int property) {
        this.type = type;
        this.property = property;
    }
}
