/*
 * Stateless, so one shared instance serves every caller: encode turns a hex key into the checked
 * text form and decode verifies and reverses it.
 */
package app.mdg;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import com.obnefen.mdglib.HexCodec;

/**
 * Form of the MDG private key at rest: "1:" + Base64 of the 32 key bytes + ":" + the hex SHA-256
 * of those bytes, so a damaged value is found when it is read. Encoded keys are longer than 64
 * characters; a raw key is 64 hex characters.
 */
public class PrivateKeyCodec {

    private static final PrivateKeyCodec instance = new PrivateKeyCodec();

    public static PrivateKeyCodec getInstance() {
        return instance;
    }

    public String encode(String hexKey) {
        byte[] key = HexCodec.hexToBytes(hexKey, 32);
        // With 32 key bytes the Base64 part is 44 characters and the hash 64 hex, so the result is
        // 2 + 44 + 1 + 64 = 111 characters.
        return "1:" + Base64.encodeToString(key, Base64.NO_WRAP) + ":" + HexCodec.bytesToHex(sha256(key), 32);
    }

    /**
     * Gives the 64-character hex key; throws IllegalArgumentException when the value is damaged.
     */
    public String decode(String encoded) {
        // The Base64 alphabet has no colon, so a valid value splits into exactly three parts.
        String[] parts = encoded.split(":");
        if (parts.length != 3 || !"1".equals(parts[0])) {
            throw new IllegalArgumentException("Unknown private key format");
        }
        byte[] key = Base64.decode(parts[1], Base64.NO_WRAP);
        if (key.length != 32 || !Arrays.equals(sha256(key), HexCodec.hexToBytes(parts[2], 32))) {
            throw new IllegalArgumentException("Private key is damaged");
        }
        return HexCodec.bytesToHex(key, 32);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so the checked exception becomes an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
