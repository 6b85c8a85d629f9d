/*
 * Tracks one device session's connection with retry pacing. Callers set connecting, pending and
 * active flags, attach or drop a PeerConnection, and call increaseBackoff after a failure. That
 * pushes nextAttemptTime out, and getRemainingDelay reports it. Times use elapsedRealtime, so
 * wall-clock changes do not affect the delay.
 */
package app.client;

import android.os.SystemClock;
import android.util.Log;

import app.dominion.mapping.DeviceSession;

public class PeerConnectDelayed {

    private final DeviceSession peer;
    private boolean active;
    private PeerConnection connection;
    private boolean connecting;
    private boolean pendingConnection = false;
    /**
     * Starts at 0. disconnect and resetBackoff set it back to 0.
     */
    private int backoffSeconds;
    /**
     * -1 means unset. Callers set and clear it; the backoff here never reads it.
     */
    private long sendTime = -1;
    /**
     * Initialised to the construction time, so getRemainingDelay is zero or negative and a first
     * attempt is due at once.
     */
    private long nextAttemptTime;
    /**
     * Zero until markConnectStart runs, so getTimeSinceConnectStart then returns time since boot.
     */
    private long connectStartTime;

    public PeerConnectDelayed(DeviceSession peer) {
        this.peer = peer;
        this.backoffSeconds = 0;
        this.nextAttemptTime = SystemClock.elapsedRealtime();
    }

    private void escalateBackoff() {
        // Steps are 1 through 10 one second at a time, then 15, 20, 25 and 30, then 60. From 30
        // the next step is 60, and from 60 it stays 60.
        if (backoffSeconds < 10) {
            backoffSeconds++;
        } else if (backoffSeconds < 30) {
            backoffSeconds += 5;
        } else {
            backoffSeconds = 60;
        }
    }

    public void clearSendTime() {
        sendTime = -1;
    }

    public void disconnect() {
        if (connection == null) {
            Log.e("PeerConnectDelayed", "Peer " + getPeerId() + " was already disconnected.");
        } else {
            connection.close();
            connection = null;
            // Backoff is cleared, but nextAttemptTime is left as it was.
            backoffSeconds = 0;
            Log.d("PeerConnectDelayed", "Disconnected peer " + getPeerId());
        }
    }

    public DeviceSession getPeer() {
        return peer;
    }

    public long getTimeSinceConnectStart() {
        return SystemClock.elapsedRealtime() - connectStartTime;
    }

    public long getRemainingDelay() {
        // A negative value means the next attempt is already due.
        return nextAttemptTime - SystemClock.elapsedRealtime();
    }

    public PeerConnection getConnection() {
        return connection;
    }

    public String getPeerId() {
        return peer.getPeerId();
    }

    public long getSendTime() {
        return sendTime;
    }

    public boolean isBusy() {
        return pendingConnection || connecting;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        // A connection whose peer id is null, or one still marked connecting, does not count as
        // connected.
        return connection != null && connection.getPeerId() != null && !connecting;
    }

    public boolean isActive() {
        return active;
    }

    public void markConnectStart() {
        connectStartTime = SystemClock.elapsedRealtime();
    }

    public void resetBackoff() {
        this.backoffSeconds = 0;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public void setPendingConnection(boolean pending) {
        Log.d("PeerConnectDelayed", pending ? "Peer has pending connection" : "Peer no longer has pending connection");
        this.pendingConnection = pending;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void attachConnection(PeerConnection connection) {
        // A null argument is ignored, leaving any current connection in place.
        if (connection != null) {
            if (this.connection == null) {
                this.connection = connection;
                Log.d("PeerConnectDelayed", "Connected peer " + getPeerId() + ".");
            } else {
                Log.d("PeerConnectDelayed", "Overwriting existing connection for peer " + getPeerId());
                // The held connection is replaced without a close call on it.
                this.connection = connection;
            }
            // Each attach restarts the connection-age clock.
            markConnectStart();
        }
    }

    public void setSendTime(long sendTimeMillis) {
        this.sendTime = sendTimeMillis;
    }

    public void increaseBackoff() {
        // Backoff is escalated first, so even the first failure waits at least 1 second.
        escalateBackoff();
        Log.d("PeerConnectDelayed", "Delay for peer " + getPeerId() + " set to " + backoffSeconds + "s.");
        long now = SystemClock.elapsedRealtime();
        // backoffSeconds is the delay in seconds, so 15 gives 15000 ms. It never exceeds 60, so
        // the int product cannot overflow.
        nextAttemptTime = now + backoffSeconds * 1000;
    }
}
