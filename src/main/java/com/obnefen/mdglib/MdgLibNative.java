/*
 * Singleton bridge to the mdglib-java native library, loaded once when the class initializes.
 * Outgoing, it turns configuration, client properties and keys into byte blocks for the native
 * calls. Incoming, the c_ methods are called from native code and turn raw bytes into hex or UTF-8
 * strings and PairingState objects, then pass them to MdgLib.user or MdgLib.instance. Callbacks
 * that query the host catch every Throwable, report it through onException and return null or a
 * failure code. The data, control-state, random and incoming-call callbacks have no such catch.
 */
package com.obnefen.mdglib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;

// This class contains the native methods to interface with mdglib-native
class MdgLibNative {
    /**
     * Used for every conversion between strings and bytes in this class.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");
    private static final MdgLibNative instance;
    /**
     * Holds the last value given to setConnectSwitch and is written nowhere else.
     */
    private boolean connect_switch = false;

    /**
     * Byte lengths; the matching hex strings from the host are twice as long (64, 64 and 256
     * characters).
     */
    public static final int MDG_PRIVATE_KEY_BYTE_LEN = 32;
    public static final int MDG_PUBLIC_KEY_BYTE_LEN = 32;
    public static final int MDG_LICENSE_KEY_BYTE_LEN = 128;

    static {
        // If the library fails to load, class initialization fails and getInstance can't be
        // reached afterwards.
        System.loadLibrary("mdglib-java");
        instance = new MdgLibNative();
    }

    private MdgLibNative() {}

    static MdgLibNative getInstance() {
        return instance;
    }

    void init()
    {
        int rc;

        // The argument is always 0 here, and any nonzero return code becomes an
        // IllegalStateException.
        rc = init(0);
        if (rc != 0)
            throw new IllegalStateException("MdgLibNative init failed with " + rc);
    }
    static class EncodedProperties {
        byte[] bytes;  // A payload ready to be sent to the core through JNI
        int count;     // Number of properties in bytes
    }

    /**
     * Encodes each property as UTF-8 name, a 0 byte, UTF-8 value, a 0 byte; e.g. {app=x} gives
     * "app\0x\0" with count 1. OutputStream.write(byte[]) declares IOException, and on that path
     * an empty array with count 0 is returned.
     */
    private EncodedProperties encodeClientProperties(Properties props)
    {
        EncodedProperties res = new EncodedProperties();
        res.count = 0;
        try {
            Enumeration<Object> keys = props.keys();
            ByteArrayOutputStream encoded = new ByteArrayOutputStream(1000);

            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                String value = props.getProperty(name);

                encoded.write(zeroSafeArraySlice(name));
                encoded.write(0);
                encoded.write(zeroSafeArraySlice(value));
                encoded.write(0);
                res.count++;
            }
            res.bytes = encoded.toByteArray();
        } catch (IOException e) {
            res.count = 0;
            res.bytes = new byte[0];
        }
        return res;
    }

    /**
     * Passes null for each part the configuration lacks. Each endpoint becomes UTF-8 name, a 0
     * byte, then port low byte and high byte; e.g. "web", 8080 gives 'w','e','b',0,0x90,0x1F. Only
     * the low 16 bits of the port are kept.
     */
    int mdgEncodeAndSetConfiguration(MdgConfiguration cfg)
    {
        byte[] endpoints = null;
        byte[] pairing32s = null;
        byte[] devname = null;

        if (cfg.getEndpoints() != null)
        {
            ByteArrayOutputStream encoded_eps = new ByteArrayOutputStream();

            for (MdgConfiguration.ServiceEndpoint ep : cfg.getEndpoints()) {
                byte[] name = ep.name.getBytes(UTF8);
                encoded_eps.write(name, 0, name.length);
                encoded_eps.write(0);
                encoded_eps.write(ep.port & 0xff);
                encoded_eps.write((ep.port >> 8) & 0xff);

            }
            endpoints = encoded_eps.toByteArray();
        }
        if (cfg.getPairingKeys() != null)
        {
            ByteArrayOutputStream encoded_pairings = new ByteArrayOutputStream();
            for (String pairing : cfg.getPairingKeys())
            {
                // Each pairing key must be 64 hex characters and becomes 32 bytes, so three keys
                // give 96 bytes; a malformed key throws before any native call.
                byte[] key = HexCodec.hexToBytes(pairing, MDG_PUBLIC_KEY_BYTE_LEN);
                encoded_pairings.write(key, 0, key.length);
            }
            pairing32s = encoded_pairings.toByteArray();
        }

        if (cfg.getDeviceName() != null)
            devname = cfg.getDeviceName().getBytes(UTF8);

        return mdgSetConfiguration(
                endpoints,
                pairing32s,
                devname,
                cfg.mtuSize,
                cfg.maxPayloadSize);
    }

    public void setConnectSwitch(boolean connect_switch)
    {
        this.connect_switch = connect_switch;
        // Connecting reads client properties from MdgLib.user, so that field must be set before
        // this is called with true.
        if (connect_switch)
        {
            EncodedProperties ep = encodeClientProperties(MdgLib.user.getClientProperties());
            mdg_connect(ep.bytes, ep.count);
        }
        else
        {
            mdg_disconnect();
        }
    }
    /**
     * The connect, disconnect and configuration natives are private, so callers reach them only
     * through setConnectSwitch and mdgEncodeAndSetConfiguration.
     */
    private native int     init(int reserved);
    native int whoAmI(byte[] out_buffer);
    native int pairLocal(byte[] otp, byte[] host, int port);
    native int pairRemote(byte[] otp);
    native void mdgNotifyPairingsChanged();
    native int mdgMakePrivateKey(byte[] buffer);
    native int startLocalListener(int[] service_ports);
    native int stopLocalListener();
    native int mdg_enable_pairing_mode(int timeout);
    native void mdg_disable_pairing_mode();
    private native int mdg_connect(byte[] client_props, int property_count);
    private native int mdg_disconnect();
    private native int mdgSetConfiguration(byte[] endpoints,
                                           byte[] pairing_keys,
                                           byte[] devname,
                                           int    mtu,
                                           int    max_payload);
    native int mdgSendToPeer(int conn_id, byte[] buffer, int offset, int length);
    native int mdgSendToPeerAppend(int conn_id, byte[] buffer, int service_id, int flags, int msg_remains);
    native int mdgGetConnectionStats(int flags, int[] output);
    native int mdgPlaceCallLocal(byte[] peer_id, byte[] protocol, byte[] host_name,
                                 int port, int[] rc, int	wait_ms);
    native int mdgPlaceCallRemote(byte[] peer_id, byte[] protocol,  int[] rc, int    wait_ms);
    native int closeRoutingConnection(int conn_id);
    native int getStatusBits();
    native int aggressivePing(int on_off);

    // Implemented by this Java class and called from mdglib-native through JNI.

    private MdgLib.PairingStage intToStatusEnum(int i)
    {
        // Codes 0 to 4 map directly, and any other code falls back to mdg_pairing_failed_generic,
        // the same result as code 3.
        switch (i)
        {
            case 0: return MdgLib.PairingStage.mdg_pairing_starting;
            case 1: return MdgLib.PairingStage.mdg_pairing_otp_ready;
            case 2: return MdgLib.PairingStage.mdg_pairing_completed;
            case 3: return MdgLib.PairingStage.mdg_pairing_failed_generic;
            case 4: return MdgLib.PairingStage.mdg_pairing_failed_otp;
        }
        return MdgLib.PairingStage.mdg_pairing_failed_generic;
    }

    /**
     * Each NUL becomes a space, so "a\0b" is sent as "a b" and the 0 separators written by
     * encodeClientProperties stay unambiguous.
     */
    private byte[] zeroSafeArraySlice(String text)
    {
        // The string is used in a zero-terminated context on the native side, so no zeros allowed.
        // replace them with spaces!
        return text.replace('\0', ' ').getBytes(UTF8);
    }

    /**
     * Gives the length of a zero-terminated string in the buffer, or the whole length if no zero
     * is present; e.g. {'h','i',0,'x'} gives 2, decoded as "hi".
     */
    private int findFirstZero(byte[] bytes) {
        for (int i=0;i < bytes.length; i++)
        {
            if (bytes[i] == 0)
                return i;
        }
        return bytes.length;
    }
    private static void onException(Throwable error)
    {
        // Last ditch effort to report the error up; must never throw itself.
        try { MdgLib.user.onError(error); } catch (Throwable t) { }
    }

    private void c_pairingStateCallback(int status, int role, int start, int end, byte[] otp, byte[] peer_id)
    {
        try {
            String otpStr = null;
            String peer_id_str = null;

            if (otp != null)
            {
                // Decoding stops at the first zero byte, so any bytes after it are dropped.
                otpStr = new String(otp, 0, findFirstZero(otp), UTF8);
            }
            // A peer id of any length other than 32 bytes is passed on as null instead of hex.
            if (peer_id != null && peer_id.length == MDG_PUBLIC_KEY_BYTE_LEN)
            {
                peer_id_str = HexCodec.bytesToHex(peer_id, MDG_PUBLIC_KEY_BYTE_LEN);
            }

            long now_ms = System.currentTimeMillis();
            // Role 2 becomes true. The expiry time is now plus (end - start) seconds in
            // milliseconds; e.g. start 100, end 160 gives now + 60000. Multiplying by 1000L first
            // keeps the arithmetic in long.
            MdgLib.PairingState state = new MdgLib.PairingState(intToStatusEnum(status),
                    role == 2,
                    now_ms,
                    now_ms + (end*1000L - start*1000L),
                    otpStr,
                    peer_id_str);

            MdgLib.user.onPairingState(state);
        } catch (Throwable error)
        {
            onException(error);
        }
    }
    private void c_routingStateCallback(int conn_id, int routing_state, byte[] pk_peer, byte[] hostname, byte[] lib_id)
    {
        try {
            String hostname_str = null;
            String lib_id_str = null;
            if (hostname != null)
            {
                hostname_str = new String(hostname, 0, findFirstZero(hostname), UTF8);
            }
            if (lib_id != null)
            {
                // The id must be exactly 32 bytes, or bytesToHex throws; the catch below then
                // reports it and the routing change isn't forwarded.
                lib_id_str = HexCodec.bytesToHex(lib_id, MDG_PUBLIC_KEY_BYTE_LEN);
            }

            MdgLib.instance.routingStateChanged(conn_id, routing_state, pk_peer, hostname_str, lib_id_str);
        }
        catch (Throwable error)
        {
            onException(error);
        }
    }


    /**
     * This has no catch, so an exception from MdgLib.instance goes back to the JNI caller.
     */
    private void c_incomingDataCallback(int conn_id, byte[] data)
    {
        // Forward as is to user
        MdgLib.instance.incomingDataCallback(conn_id, data);
    }

    private void c_controlStateCallback(int new_state)
    {
        // Forward as is to user
        MdgLib.instance.controlStateChanged(new_state);
    }
    /**
     * A null key from the host gives null without an error report. A key of wrong length or with
     * non-hex characters is reported through onException and also gives null.
     */
    private byte[] c_loadLicenseKey()
    {
        byte[] buffer = null;
        try {
            String key = MdgLib.user.getLicenseKey();
            if (key != null) {
                buffer = HexCodec.hexToBytes(key, MDG_LICENSE_KEY_BYTE_LEN);
            }
        } catch (Throwable e) {
            onException(e);
        }

        if (buffer == null || buffer.length != MDG_LICENSE_KEY_BYTE_LEN)
            return null;
        else
            return buffer;

    }

    private byte[] c_loadPrivateKey()
    {
        byte[] buffer = null;
        try {
            // A null private key makes hexToBytes throw NullPointerException, which is reported
            // and yields null.
            buffer = HexCodec.hexToBytes(MdgLib.user.getPrivateKey(), MDG_PRIVATE_KEY_BYTE_LEN);
        } catch (Throwable e) {
            onException(e);
        }

        if (buffer == null || buffer.length != MDG_PRIVATE_KEY_BYTE_LEN)
            return null;
        else
            return buffer;
    }
    private byte[] c_loadRandomBase(int desired_size)
    {
        // Returns a buffer of the requested size filled with random bytes
        byte[] buffer = new byte[desired_size];
        // A new SecureRandom is made on each call; a negative desired_size throws
        // NegativeArraySizeException.
        new SecureRandom().nextBytes(buffer);
        return buffer;
    }


    /**
     * Returns 0 when the host accepted the pairing, 1 when peer_id is null or not 32 bytes (the
     * host is not called), and 2 when the host threw.
     */
    private int c_storage_add_pairing(byte[] peer_id)
    {
        if (peer_id != null && peer_id.length == MDG_PUBLIC_KEY_BYTE_LEN)
        {
            try {
                MdgLib.user.addPairing(HexCodec.bytesToHex(peer_id, MDG_PUBLIC_KEY_BYTE_LEN));
                return 0; // OK
            }
            catch (Throwable e)
            {
                onException(e);
                return 2;
            }
        }
        return 1;
    }

    /**
     * Uses the same codes as c_storage_add_pairing: 0 removed, 1 bad id, 2 host threw.
     */
    private int c_storage_remove_pairing(byte[] peer_id)
    {
        if (peer_id != null && peer_id.length == MDG_PUBLIC_KEY_BYTE_LEN)
        {
            try {
                MdgLib.user.removePairing(HexCodec.bytesToHex(peer_id, MDG_PUBLIC_KEY_BYTE_LEN));
                return 0; // OK
            }
            catch (Throwable e)
            {
                onException(e);
                return 2;
            }
        }
        return 1;
    }
    /**
     * Returns 0 for a paired peer, 2 for an unpaired one, 3 when the host threw, and 1 for a null
     * or wrongly sized id.
     */
    private int  c_peer_verifying_cb(byte[] peer_id) {
        if (peer_id != null && peer_id.length == MDG_PUBLIC_KEY_BYTE_LEN) {
            try {
                boolean is_paired = MdgLib.user.isPairedPeer(HexCodec.bytesToHex(peer_id, MDG_PUBLIC_KEY_BYTE_LEN));
                if (is_paired) {
                    return 0;    // OK
                } else
                    return 2;    // Not paired
            } catch (Throwable e) {
                onException(e);
                return 3;
            }
        }
        return 1;
    }
    /**
     * The host's null end-of-enumeration marker and a malformed key both come back as null, so the
     * native side sees no difference between them.
     */
    private byte[] c_loadPairingByIndex(int requested_index)
    {
        byte[] pubkey = null;
        try{
            String pubkey_hex = MdgLib.user.getPairingKeyByIndex(requested_index);
            if (pubkey_hex != null)
            {
                pubkey = HexCodec.hexToBytes(pubkey_hex, MDG_PUBLIC_KEY_BYTE_LEN);
            }
        }
        catch( Throwable e)
        {
            onException(e);
        }

        if (pubkey == null || pubkey.length != MDG_PUBLIC_KEY_BYTE_LEN)
        {
            return null;
        }
        else
        {
            return pubkey;
        }
    }


    private int c_incomingCallFromPeer(byte[] peer_id)
    {
        // Unlike the other peer-id callbacks, the id is decoded as zero-terminated UTF-8 text, not
        // hex-encoded, and there is no catch; a null array throws here.
        int idx = findFirstZero(peer_id);
        String peer_id_str = new String(peer_id, 0, idx, UTF8);
        if (!MdgLib.user.isCallAllowed(peer_id_str))
        {
            // Returns 1 to reject the call and 0 to accept it, as decided by isCallAllowed.
            return 1; // Reject
        }
        else
        {
            return 0; // Accepted
        }
    }
}
