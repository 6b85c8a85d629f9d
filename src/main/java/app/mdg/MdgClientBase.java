/*
 * Adapter between the MDG library's MdgLibHost callbacks and the client's abstract methods: each
 * on or is callback passes its arguments unchanged to one method a subclass implements.
 * getPrivateKey is the one method with logic; it chooses between a preset identity, a stored key
 * and a freshly made one, and stores new keys through PrivateKeyCodec in the preferences from
 * getPreferences.
 */
package app.mdg;

import android.content.SharedPreferences;
import android.util.Log;

import com.obnefen.mdglib.HexCodec;
import com.obnefen.mdglib.MdgConfiguration;
import com.obnefen.mdglib.MdgLib;
import com.obnefen.mdglib.MdgLibHost;

import java.security.SecureRandom;
import java.util.Properties;

/**
 * Host of the MDG library: passes its callbacks on to the client's methods and keeps the private
 * key in the client's preferences under "tdg.lib.private.key", making one the first time.
 */
public abstract class MdgClientBase implements MdgLibHost {

    private static final String PRIVATE_KEY = "tdg.lib.private.key";

    public abstract String getPresetIdentity();

    public abstract boolean isPeerAllowed(String peerId);

    public abstract void controlStateChanged(MdgLib.ControlState controlState);

    public abstract void onException(Throwable throwable);

    public abstract void incomingDataFromPeer(MdgLib.PeerConnection connection, byte[] bytes);

    public abstract String loadPairingByIndex(int index);

    public abstract void routingStateChanged(MdgLib.PeerConnection connection, MdgLib.RoutingState routingState);

    public abstract boolean isSharingAllowed(String peerId);

    public abstract void pairingStateChanged(MdgLib.PairingState pairingState);

    @Override
    public abstract Properties getClientProperties();

    @Override
    public abstract MdgConfiguration getConfiguration();

    protected abstract SharedPreferences getPreferences();

    /**
     * The preset identity when there is one, else the stored key (decoded when it is stored
     * encoded), else a new random key, which is stored encoded.
     */
    @Override
    public String getPrivateKey() {
        // A preset identity wins and nothing is read from or written to the preferences.
        String preset = getPresetIdentity();
        if (preset != null) {
            return preset;
        }
        PrivateKeyCodec codec = PrivateKeyCodec.getInstance();
        String stored = getPreferences().getString(PRIVATE_KEY, null);
        if (stored != null) {
            // Longer than 64 characters means the codec's encoded form; a stored raw 64-character
            // hex key is returned as is. A damaged encoded value makes decode throw
            // IllegalArgumentException, which is not caught here.
            return stored.length() > 64 ? codec.decode(stored) : stored;
        }
        // 32 random bytes give a 64-character hex key, the raw form that decode also returns.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        String hex = HexCodec.bytesToHex(key, 32);
        // Stored encoded, so the next call takes the decode branch; apply writes asynchronously
        // while the key is returned at once.
        getPreferences().edit().putString(PRIVATE_KEY, codec.encode(hex)).apply();
        Log.d("MdgClientBase", "Created a new private key");
        // The raw hex is returned, never the encoded form.
        return hex;
    }

    /**
     * No licence key.
     */
    @Override
    public String getLicenseKey() {
        return null;
    }

    @Override
    public String getPairingKeyByIndex(int index) {
        return loadPairingByIndex(index);
    }

    @Override
    public void onPairingState(MdgLib.PairingState pairingState) {
        pairingStateChanged(pairingState);
    }

    @Override
    public void onRoutingState(MdgLib.PeerConnection connection, MdgLib.RoutingState routingState) {
        routingStateChanged(connection, routingState);
    }

    @Override
    public void onIncomingData(MdgLib.PeerConnection connection, byte[] data) {
        incomingDataFromPeer(connection, data);
    }

    @Override
    public void onControlState(MdgLib.ControlState state) {
        controlStateChanged(state);
    }

    @Override
    public void onError(Throwable e) {
        onException(e);
    }

    @Override
    public boolean isPairedPeer(String peerId) {
        // Paired-peer checks go to isPeerAllowed.
        return isPeerAllowed(peerId);
    }

    @Override
    public boolean isCallAllowed(String peerId) {
        // Call permission goes to isSharingAllowed.
        return isSharingAllowed(peerId);
    }
}
