/*
 * Declares the transport operations the client uses: start and stop, listener registration,
 * pairing mode and remote pairing, opening peer connections, and placing local calls.
 */
package app.client;

/**
 * Transport interface with callbacks for control, data, peer and pairing events.
 */
public interface Transport {
    /**
     * Every callback has an empty body, so a listener overrides only the events it handles, as the
     * listeners in ConnectManager do.
     */
    abstract class TransportListener {
        public void onControlStateChanged(ConnectionEvent state) {

        }

        public void onDataReceived(PeerConnection pc, byte[] data) {

        }

        public void onPeerStateChanged(PeerConnection pc, RoutingState state) {

        }

        public void onPairingStateChanged(DominionPairingState dominionPairingState) {

        }
    }

    void addListener(TransportListener listener);

    void pairRemote(String otp) throws MdgException;

    String getDeviceId();

    void placeLocalCall(String peerId, String protocol, String address, int port, int timeoutSeconds) throws MdgException;

    void disablePairingMode();

    void removeListener(TransportListener listener);

    PeerConnection openConnection(String peerId, String protocol, int timeoutSeconds) throws MdgException;

    void enablePairingMode(int timeout);

    void start();

    void stop();
}
