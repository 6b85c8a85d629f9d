/*
 * Contract for one connection to a peer: identify, send, close.
 */
package app.client;

public interface PeerConnection {

    String getPeerId();

    void sendBytes(byte[] bytes, int offset, int len);

    void sendMessage(MessageWriter writer);

    /**
     * Disconnects from the peer.
     */
    void close();
}
