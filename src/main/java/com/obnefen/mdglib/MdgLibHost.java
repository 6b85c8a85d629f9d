package com.obnefen.mdglib;

import java.util.Properties;

public interface MdgLibHost {
    // This function is called by the mdglib-native system to find the necessary keys, licensing, and identity information.
    // private_key is 32 bytes (64 chars)
    // license_key is 128 bytes (256 chars)
    String getPrivateKey();
    /**
     * Null means no license key. A string that is not 256 hex characters is rejected as well.
     */
    String getLicenseKey();

    // The native system can ask for a properties object to better identify to the peer.
    // This is typically something like the application name and the platform.
    Properties getClientProperties();

    // MdgConfiguration is used to set system operational parameters:
    // endpoints, pairing keys, device name, mtu size and max payload size.

    MdgConfiguration getConfiguration();

    // When a pairing entry is added or removed, the current list of pairings can be fetched using this method.
    // The return value is expected to be 32 bytes (64 chars). Null means end of enumeration.
    String getPairingKeyByIndex(int index);
    // Pairings added or removed will be reported.
    void addPairing(String peer_id);
    /**
     * peer_id is 64 lowercase hex characters. If this or addPairing throws, the error goes to
     * onError and native receives status 2.
     */
    void removePairing(String peer_id);

    // To get information about the current pairing operation.
    void onPairingState(MdgLib.PairingState pairingState);

    // A consumer wants to know the status of a client-level connection
    // The connection can be obtained after placeCall() or incoming call.
    void onRoutingState(MdgLib.PeerConnection connection, MdgLib.RoutingState routingState);

    // Data received on a peer connection
    void onIncomingData(MdgLib.PeerConnection connection, byte[] data);

    // Indicate the state of the control plane channel
    void onControlState(MdgLib.ControlState controlState);

    // Raise any internal exceptions
    void onError(Throwable e);

    /**
     * peer_id is 64 lowercase hex characters. An exception thrown here is reported through
     * onError.
     */
    boolean isPairedPeer(String peer_id);

    /**
     * peer_id is decoded from native zero-terminated text, not hex-encoded like the other peer
     * ids.
     */
    boolean isCallAllowed(String peer_id);
}
