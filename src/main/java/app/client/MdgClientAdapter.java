/*
 * Exposes an MdgClient as a Transport: start, stop, pairing and listener calls pass straight
 * through. The three calls that can fail log the library's MdgException and rethrow it wrapped in
 * this package's MdgException, so callers never handle the library type.
 */
package app.client;

import android.content.Context;
import android.util.Log;

class MdgClientAdapter implements Transport {
    private final MdgClient mdgClient;


    public MdgClientAdapter(Context context) {
        // The client is fetched once here and used for every call this adapter makes.
        mdgClient = MdgClient.getInstance(context);
    }

    @Override
    public void stop() {
        mdgClient.stopConnecting();
    }

    @Override
    public void start() {
        mdgClient.startConnecting();
    }

    @Override
    public String getDeviceId() {
        return mdgClient.getLocalIdentity();
    }

    @Override
    public void removeListener(TransportListener listener) {
        Log.d("ClientMdg", "Removing listener from MDG client.");
        mdgClient.removeListener(listener);
    }

    @Override
    public PeerConnection openConnection(String peerId, String protocol, int timeoutSeconds) throws MdgException {
        try {
            return mdgClient.placeRemoteCall(peerId, protocol, timeoutSeconds);
        } catch (com.obnefen.mdglib.MdgException e) {
            Log.d("ClientMdg", "Unable to place call remote", e);
            throw new MdgException(e);
        }
    }

    @Override
    public void enablePairingMode(int seconds) {
        mdgClient.startPairingMode(seconds);
    }

    @Override
    public void pairRemote(String otp) throws MdgException {
        try {
            // Same handling as openConnection: log, then rethrow as this package's MdgException.
            mdgClient.pairRemote(otp);
        } catch (com.obnefen.mdglib.MdgException e) {
            Log.d("ClientMdg", "Unable to pair remote", e);
            throw new MdgException(e);
        }
    }

    @Override
    public void disablePairingMode() {
        mdgClient.stopPairingMode();
    }

    @Override
    public void addListener(TransportListener listener) {
        Log.d("ClientMdg", "Adding listener to MDG client.");
        // Listeners are handed to the client directly, so its callbacks reach them without passing
        // through this adapter.
        mdgClient.addListener(listener);
    }

    @Override
    public void placeLocalCall(String peerId, String protocol, String address, int port, int timeoutSeconds) throws MdgException {
        try {
            mdgClient.placeLocalCall(peerId, protocol, address, port, timeoutSeconds);
        } catch (com.obnefen.mdglib.MdgException e) {
            Log.d("ClientMdg", "Unable to place call local", e);
            throw new MdgException(e);
        }
    }
}
