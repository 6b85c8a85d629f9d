/*
 * Wraps a native library in a single shared instance: each public method checks its arguments,
 * turns strings into UTF-8 or hex-decoded bytes, calls MdgLibNative, and turns a nonzero return
 * code into an MdgException. getInstance must run first, because it sets the static nativeLib and
 * user fields that every other method and callback uses. Open connections are kept in
 * routingConnections, indexed by the connection id that the native side returns. The callback
 * methods look up that list and pass state changes and incoming data on to the host.
 */
package com.obnefen.mdglib;

import java.util.ArrayList;
import java.util.List;

public class MdgLib {
    /**
     * Assigned only in getInstance, together with user, before the instance is created. A failed
     * configuration clears instance but leaves both fields set.
     */
    private static MdgLibNative nativeLib;
    static MdgLibHost user;

    static MdgLib instance;

    /**
     * The list index is the connection id. Slots may hold null, either as padding or after close.
     * The list grows by appending nulls and never shrinks.
     */
    private List<PeerConnection> routingConnections = new ArrayList<>();

    /**
     * The user argument is checked and used only while no instance exists. Once an instance
     * exists, later calls return it and ignore their argument.
     */
    public static MdgLib getInstance(MdgLibHost user) {
        if (instance == null) {
            if (user == null) {
                throw new IllegalArgumentException("MdgLibUser cannot be null");
            }
            MdgLib.user = user;
            MdgLib.nativeLib = MdgLibNative.getInstance();
            MdgLib.instance = new MdgLib();

            // If the host supplies no configuration, one is built from fixed default values.
            MdgConfiguration config = user.getConfiguration();
            if (config == null) {
                config = new MdgConfiguration(null, null, null, 128, 0x600);
            }
            // Configuration is set before init; a nonzero result throws MdgException and drops the
            // instance, so a later call configures again.
            int retval = nativeLib.mdgEncodeAndSetConfiguration(config);
            if (retval != 0) {
                MdgLib.instance = null;
                throw new MdgException(retval);
            }
            // Initialization runs only after the native side has accepted the configuration.
            nativeLib.init();
        }
        return instance;
    }

    /**
     * A non-static inner class, so close can reach the routingConnections list of the enclosing
     * MdgLib. peerId stays null until routingStateChanged supplies one.
     */
    public class PeerConnection {
        public final int connectionId;
        private String peerId;

        public PeerConnection(int id) {
            this.connectionId = id;
        }

        /**
         * A length of zero returns before any other check, so send(null, 0, 0) does nothing.
         * Otherwise the range must fit the array: with data.length 10, offset 8 and length 3,
         * 8+3=11 > 10 throws.
         */
        public void send(byte[] data,int offset, int length) {
            if(length==0){
                return; // nothing to send.
            }
            if(data==null){
                throw new IllegalArgumentException("data cannot be null");
            }
            if (offset < 0) {
                throw new IllegalArgumentException("offset cannot be negative");
            }
            if (length < 0) {
                throw new IllegalArgumentException("length cannot be negative.");
            }
            if (data.length < (offset+length)){
                throw new IllegalArgumentException("offset+length exceeds data.length");
            }
            int retval = nativeLib.mdgSendToPeer(connectionId, data, offset, length);
            if (retval != 0) {
                throw new MdgException(retval);
            }
        }

        @Override
        public String toString() {
            return "MdgPeerConnection{"
                    + "connection_id=" + connectionId + "peer_id=" + peerId + "}";
        }

        /**
         * Clearing the slot makes incomingDataCallback drop later data for this id. It also lets
         * ensureRoutingConnection create a new object if the id is reused.
         */
        public void close() {
            if(routingConnections.get(connectionId)==this){
                // Only close if this is still the registered connection; otherwise it is a noop.
                MdgLib.nativeLib.closeRoutingConnection(connectionId);
                routingConnections.set(connectionId,null);
            }
        }

        /**
         * Converts the raw key bytes to a hex string, using the public key length.
         */
        void setPeerId(byte[] data) {
            this.peerId = HexCodec.bytesToHex(data, MdgLibNative.MDG_PUBLIC_KEY_BYTE_LEN);
        }

        public String getPeerId() {
            return peerId;
        }

        /**
         * This hook and onAddress receive values from routingStateChanged and store nothing.
         */
        void onProtocol(String protocol) {
            // nothing.
        }

        void onAddress(String address) {

        }
    }

    /**
     * Pads the list with nulls up to the id, then reuses the existing object or creates one.
     * Example: with size 2 and id 4, three nulls are added, giving size 5, and slot 4 gets a new
     * PeerConnection. A negative id skips the loop, and get then throws IndexOutOfBoundsException.
     */
    private PeerConnection ensureRoutingConnection(int connectionId) {
        while(connectionId >= routingConnections.size()){
            routingConnections.add(null);
        }
        PeerConnection pc = routingConnections.get(connectionId);
        if (pc == null) {
            pc = new PeerConnection(connectionId);
            routingConnections.set(connectionId, pc);
        }
        return pc;
    }

    /**
     * -1 signals failure. Otherwise the low five bits map to the flags in constructor order.
     * Example: 0x05 gives connectSwitch and pairingMode true and the other three false.
     */
    public MdgStatus getStatus() {
        int retval = nativeLib.getStatusBits();
        if (retval == -1) {
            throw new MdgException(retval);
        }
        MdgStatus status = new MdgStatus(
            (retval & 0x01) != 0,
            (retval & 0x02) != 0,
            (retval & 0x04) != 0,
            (retval & 0x08) != 0,
            (retval & 0x10) != 0
        );
        return status;
    }

    /**
     * On failure this returns null instead of throwing, as whoAmI does.
     */
    public String mdgMakePrivateKey() {
        byte[] key = new byte[MdgLibNative.MDG_PRIVATE_KEY_BYTE_LEN];
        int retval = nativeLib.mdgMakePrivateKey(key);
        if (retval == 0) {
            return HexCodec.bytesToHex(key, MdgLibNative.MDG_PRIVATE_KEY_BYTE_LEN);
        } else {
            return null;
        }
    }

    public void notifyPairingsChanged() {
        nativeLib.mdgNotifyPairingsChanged();
    }

    public String whoAmI() {
        byte[] data = new byte[MdgLibNative.MDG_PUBLIC_KEY_BYTE_LEN];
        if (nativeLib.whoAmI(data) == 0) {
            return HexCodec.bytesToHex(data, MdgLibNative.MDG_PUBLIC_KEY_BYTE_LEN);
        } else {
            return null;
        }
    }

    /**
     * Any nonzero native result is raised as MdgException carrying that code.
     */
    public void enablePairingMode(int timeoutInSeconds) {
        int retval = nativeLib.mdg_enable_pairing_mode(timeoutInSeconds);
        if (retval != 0) {
            throw new MdgException(retval);
        }
    }

    public void disablePairingMode() {
        nativeLib.mdg_disable_pairing_mode();
    }

    public void pairRemote(String otp) {
        if (otp == null || otp.length() == 0) {
            throw new IllegalArgumentException("otp is required");
        }
        // The one-time password goes to the native side as UTF-8 bytes.
        byte[] otpBytes = otp.getBytes(MdgLibNative.UTF8);
        int retval = nativeLib.pairRemote(otpBytes);
        if (retval != 0) {
            throw new MdgException(retval);
        }
    }

    public void pairLocal(String otp, String host, int port) {
        if (otp == null || otp.length() == 0) {
            throw new IllegalArgumentException("otp is required");
        }
        if (host == null || host.length() == 0) {
            throw new IllegalArgumentException("ip is required");
        }
        // Only ports 1 to 65535 pass. Both 0 and 65536 are rejected.
        if (port <= 0 || port > 0xFFFF) {
            throw new IllegalArgumentException("port must be [1;65535]");
        }
        byte[] otpBytes = otp.getBytes(MdgLibNative.UTF8);
        byte[] hostBytes = host.getBytes(MdgLibNative.UTF8);
        int retval = nativeLib.pairLocal(otpBytes, hostBytes, port);
        if (retval != 0) {
            throw new MdgException(retval);
        }
    }

    public void setConnectSwitch(boolean onOff) {
        nativeLib.setConnectSwitch(onOff);
    }

    public void aggressivePing(int onOff) {
        int retval = nativeLib.aggressivePing(onOff);
        if (retval != 0) {
            throw new MdgException(retval);
        }
    }

    /**
     * peerId is optional here: null is passed to the native call as a null id. A given peerId must
     * be 64 hex characters, which are decoded to key bytes. The returned connection comes from
     * ensureRoutingConnection, so an object already registered under the same id is reused.
     */
    public PeerConnection placeCallLocal(String peerId, String protocol,
            String address, int port, int timeout) {
        if (peerId != null && peerId.length() != 64) {
            throw new IllegalArgumentException("peer_id must be null or 64 chars.");
        }
        if (protocol == null || protocol.length() == 0) {
            throw new IllegalArgumentException("protocol is required.");
        }
        if (address == null || address.length() == 0) {
            throw new IllegalArgumentException("ip is required.");
        }
        // One-element out-parameter; the native call writes the new connection id into index 0.
        int[] connectionId = new int[1];
        byte[] id = peerId == null ? null : HexCodec.hexToBytes(peerId, MdgLibNative.MDG_PUBLIC_KEY_BYTE_LEN);
        byte[] protocolBytes = protocol.getBytes(MdgLibNative.UTF8);
        byte[] hostBytes = address.getBytes(MdgLibNative.UTF8);
        int retval = nativeLib.mdgPlaceCallLocal(id, protocolBytes,
                hostBytes,port, connectionId, timeout);
        if (retval != 0) {
            throw new MdgException(retval);
        }
        return ensureRoutingConnection(connectionId[0]);
    }


    /**
     * Unlike placeCallLocal, peerId is required. The result is always a new PeerConnection stored
     * in the slot.
     */
    public PeerConnection placeCallRemote(String peerId, String protocol, int timeout) {
        if (peerId == null || peerId.length() != 64) {
            throw new IllegalArgumentException("peer_id must be 64 chars.");
        }
        if (protocol == null || protocol.length() == 0) {
            throw new IllegalArgumentException("protocol is required.");
        }

        int[] connectionId = new int[1];
        byte[] id = HexCodec.hexToBytes(peerId, MdgLibNative.MDG_PUBLIC_KEY_BYTE_LEN);
        byte[] protocolBytes = protocol.getBytes(MdgLibNative.UTF8);
        int retval = nativeLib.mdgPlaceCallRemote(id, protocolBytes, connectionId, timeout);
        if (retval != 0) {
            throw new MdgException(retval);
        }
        // A remote call always replaces any connection registered under this id.
        int index = connectionId[0];
        PeerConnection pc = new PeerConnection(index);
        while (index >= routingConnections.size()) {
            routingConnections.add(null);
        }
        routingConnections.set(index, pc);
        return pc;
    }

    /**
     * The array carries bindPort in and the native result out. The returned value is whatever the
     * native call left in index 0, so it can differ from bindPort.
     */
    public int startLocalListener(int bindPort) {
        int[] port = new int[] { bindPort };
        int retval = nativeLib.startLocalListener(port);
        if (retval != 0) {
            throw new MdgException(retval);
        }
        return port[0];
    }

    public void stopLocalListener() {
        int retval = nativeLib.stopLocalListener();
        if (retval != 0) {
            throw new MdgException(retval);
        }
    }

    /**
     * Asks for statistics with connection id 0 and a two-element array, and returns only the first
     * element.
     */
    public int getGlobalBuffersAvailableCount() {
        int[] bufferCount = new int[2];
        int retval = nativeLib.mdgGetConnectionStats(0, bufferCount);
        if (retval != 0) {
            throw new MdgException(retval);
        }
        return bufferCount[0];
    }

    /**
     * The constructor argument is discarded, so ids live only in fromId. Ordinals do not match
     * ids: mdg_routing_failed has ordinal 2 but id -1. An unknown id throws
     * IllegalArgumentException.
     */
    public enum RoutingState {
        mdg_routing_disconnected(0),
        mdg_routing_connected(1),
        mdg_routing_failed(-1),
        mdg_routing_peer_not_available(-2),
        mdg_routing_peer_not_paired(-3);

        RoutingState(int index) { }

        public static RoutingState fromId(int index) {
            switch (index) {
                case 0: return mdg_routing_disconnected;
                case 1: return mdg_routing_connected;
                case -1: return mdg_routing_failed;
                case -2: return mdg_routing_peer_not_available;
                case -3: return mdg_routing_peer_not_paired;
            }
            throw new IllegalArgumentException("No enum value for id=" + index);
        }
    }

    /**
     * Here the ids in fromId equal the ordinals, from 0 to 3. Any other value throws.
     */
    public enum ControlState {
        mdg_control_not_desired(0),
        mdg_control_connecting(1),
        mdg_control_connected(2),
        mdg_control_failed(3);

        ControlState(int index) { }

        public static ControlState fromId(int index) {
            switch (index) {
                case 0: return mdg_control_not_desired;
                case 1: return mdg_control_connecting;
                case 2: return mdg_control_connected;
                case 3: return mdg_control_failed;
            }
            throw new IllegalArgumentException("No enum value for id=" + index);
        }
    }

    /**
     * Immutable snapshot built by getStatus from one read of the status bits.
     */
    public static class MdgStatus {
        public final boolean connectSwitch;
        public final boolean connectedToMdg;
        public final boolean pairingMode;
        public final boolean aggressivePing;
        public final boolean remoteLoggingEnabled;

        public MdgStatus(boolean connectSwitch, boolean connectedToMdgServer,
            boolean pairingMode, boolean aggressivePing, boolean remoteLoggingEnabled) {
            this.connectSwitch = connectSwitch;
            this.connectedToMdg = connectedToMdgServer;
            this.pairingMode = pairingMode;
            this.aggressivePing = aggressivePing;
            this.remoteLoggingEnabled = remoteLoggingEnabled;
        }

        @Override
        public String toString() {
            return "Status{"
                    + "connect_switch=" + connectSwitch
                    + ", connected_to_mdg=" + connectedToMdg
                    + ", pairing_mode=" + pairingMode
                    + ", aggressive_ping=" + aggressivePing
                    + ", remote_logging_enabled=" + remoteLoggingEnabled
                    + "}";
        }
    }

    /**
     * Immutable value holder for a pairing attempt. The class itself does not fill it.
     */
    public static class PairingState {
        public final PairingStage status;
        public final boolean isRemote;
        public final long startTime;
        public final long endTime;
        public final String otp;
        public final String peerId;

        public PairingState(PairingStage status, boolean isRemote,
                long startTime, long endTime, String otp, String peerId) {
            this.status = status;
            this.isRemote = isRemote;
            this.startTime = startTime;
            this.endTime = endTime;
            this.otp = otp;
            this.peerId = peerId;
        }

        @Override
        public String toString() {
            return "PairingState{"
                    + "status=" + status
                    + ", isRemote=" + isRemote
                    + ", start=" + startTime
                    + ", end=" + endTime
                    + ", otp=" + otp
                    + ", peer_id=" + peerId
                    + "}";
        }
    }

    /**
     * No numeric ids are given, so only the declaration order defines the ordinals.
     */
    public enum PairingStage {
        mdg_pairing_starting,
        mdg_pairing_otp_ready,
        mdg_pairing_completed,
        mdg_pairing_failed_generic,
        mdg_pairing_failed_otp,
    }

    /**
     * An unknown number throws in fromId before the host is called.
     */
    void controlStateChanged(int controlState_num) {
        ControlState controlState = ControlState.fromId(controlState_num);
        user.onControlState(controlState);
    }

    /**
     * Data for an id past the end of the list, or for a null slot such as a closed connection, is
     * dropped without telling the host.
     */
    public void incomingDataCallback(int connectionId, byte[] data) {
        if (routingConnections.size() <= connectionId) {
            return;
        }
        PeerConnection pc = routingConnections.get(connectionId);
        if (pc != null) {
            user.onIncomingData(pc, data);
        }
    }

    /**
     * Only a connected state can create a connection entry. Other states reach the host only for
     * ids that are already registered, so a disconnect for an unknown id is dropped.
     */
    void routingStateChanged(int connectionId, int state_num,
            byte[] peerId, String address, String protocol) {
        RoutingState state = RoutingState.fromId(state_num);
        PeerConnection pc;
        if (state == RoutingState.mdg_routing_connected) {
            pc = ensureRoutingConnection(connectionId);
        } else {
            pc = (connectionId < routingConnections.size())
                    ? routingConnections.get(connectionId)
                    : null;
        }
        // pc may be null if the connection is not registered.
        if (pc != null) {
            // The peer id and the other fields are set before the host is notified, so getPeerId
            // inside onRoutingState already returns the new value.
            if (peerId != null) {
                pc.setPeerId(peerId);
            }
            if (protocol != null) {
                pc.onProtocol(protocol);
            }
            pc.onAddress(address);
            user.onRoutingState(pc, state);
        }
    }
}
