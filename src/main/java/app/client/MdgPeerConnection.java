/*
 * Wraps an MDG library connection handle as the app's PeerConnection. Sends go straight to the
 * handle, and library send errors are logged instead of thrown. Identity equality with a hash
 * taken from the handle's id makes each wrapper distinct while keeping hashing consistent.
 */
package app.client;

import android.util.Log;

import app.wifi.AppUtils;
import com.obnefen.mdglib.MdgLib;

class MdgPeerConnection implements PeerConnection {

    private final MdgLib.PeerConnection connection;

    /**
     * Copied from the wrapped connection when created, used for hashing and logging.
     */
    private final int connectionId;

    public MdgPeerConnection(MdgLib.PeerConnection connection) {
        // Rejecting null here means every wrapper always has a usable handle.
        if (connection == null) {
            throw new IllegalArgumentException("No null wrappings.");
        }
        this.connection = connection;
        this.connectionId = connection.connectionId;
    }

    @Override
    public String getPeerId() {
        return connection.getPeerId();
    }

    @Override
    public void sendBytes(byte[] bytes, int offset, int len) {
        // A library send failure is only logged, so the caller gets no sign that the bytes were
        // not sent.
        try {
            this.connection.send(bytes, offset, len);
        } catch (com.obnefen.mdglib.MdgException e) {
            Log.e("DominionMdg", "sendToPeer caught exception, wrapping " + e);
        }
    }

    @Override
    public void sendMessage(MessageWriter writer) {
        try {
            byte[] bytes = writer.toByteArray();
            // The whole payload is logged in hex before it is sent.
            Log.d("DominionMdg", "sendToPeer " + AppUtils.bytesToHex(bytes));
            this.connection.send(bytes, 0, bytes.length);
        } catch (com.obnefen.mdglib.MdgException e) {
            Log.e("DominionMdg", "sendToPeer caught exception, wrapping " + e);
        }
    }

    /**
     * Disconnects from the peer.
     */
    @Override
    public void close() {
        this.connection.close();
    }

    @Override
    public int hashCode() {
        // This fits identity equals: a wrapper equals only itself, so equal objects always share
        // this hash.
        return connectionId;
    }

    @Override
    public String toString() {
        return "DPC@" + connectionId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this; // Identity equality only.
    }
}
