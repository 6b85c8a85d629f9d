/*
 * Keeps a map of peer sessions and drives their connections from one poll loop on the main looper.
 * The control-state listener, added by start, begins peer connecting when the control link reports
 * connected, and stops it on any state other than connected or connecting. Each poll opens
 * connections for unconnected peers whose backoff has run out. It pings connected peers every 5000
 * ms, disconnects any quiet for more than 10001 ms, and reschedules itself for whichever is due
 * first. Transport callbacks are reposted as tasks to the main looper, where they update the peer
 * map, feed received data to each peer's session and report pairing progress to the one registered
 * activity callback.
 */
package app.client;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import app.dominion.mapping.Constants;
import app.dominion.mapping.DeviceSession;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.PropertyId;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.logging.Logger;
import com.obronex.cumulus.metrics.Metrics;
import com.obronex.cumulus.metrics.Telemetry;
import com.obronex.cumulus.ui.BaseActivity;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages connection handling for both the control and data connection to the SDG.
 */
public class ConnectManager {

    /**
     * Receives transport events for peer connections and reposts each as a task on the main
     * looper. It also tracks pairing: otpCode is the code last shown to the user, and pairedPeerId
     * is the peer that completed pairing. Events from that peer take a separate path that bypasses
     * the peers map.
     */
    class PeerEventListener extends Transport.TransportListener {

        String otpCode;
        String pairedPeerId;

        PeerEventListener() {

        }

        public void onDataReceived(final PeerConnection pc, final byte[] data) {
            if (pc == null) {
                return;
            }
            // The receive time is taken here, before the post, so the latency recorded later
            // leaves out the wait in the main looper queue.
            final long receivedAt = System.currentTimeMillis();
            Log.d("ConnectManager", "received data from peer: " + pc.getPeerId() + ": length=" + data.length);

            mainHandler.post(new DataReceivedTask(pc, data, receivedAt));
        }

        public void onPairingStateChanged(DominionPairingState dominionPairingState) {
            Log.d("ConnectManager", "pairingState changed: " + dominionPairingState.toString());
            mainHandler.post(new PairingStateTask(dominionPairingState));
        }

        public void onPeerStateChanged(final PeerConnection pc, final RoutingState state) {
            if (pc == null) {
                return;
            }
            Log.d("ConnectManager", "PeerConnectionState changed: " + state.toString());
            // The paired peer is handled here alone and returns early, so its connection never
            // reaches the peers map. A routing_connected event from it, such as the configuration
            // connection opened after pairing, becomes connectedPeer.
            if (pc != null && pc.getPeerId() != null && pairedPeerId != null && pc.getPeerId().equals(pairedPeerId)) {
                switch (state) {
                    case routing_connected:
                        connectedPeer = pc;
                        callback.onPeerConnected(pc.getPeerId());
                        break;

                    case routing_disconnected:
                    case routing_failed:
                    case routing_peer_not_available:
                    case routing_peer_not_paired:
                        if (callback != null)
                            callback.onPairingEvent(BaseActivity.PairingEvent.LOST_PEER_CONNECTION);
                        break;
                }
                return;
            } else {
                // For any other connection, every state except routing_connected reports a lost
                // device connection and still goes on to the peer task below.
                if (state != RoutingState.routing_connected) {
                    if (callback != null)
                        callback.onPairingEvent(BaseActivity.PairingEvent.LOST_THERMOSTAT_CONNECTION);
                }
            }

            // Matches by connection identity, not peer id, and clears the pending flag before the
            // state task runs. Done on the main looper, as the peers map is changed there.
            mainHandler.post(new Runnable() {
                public void run() {
                    PeerConnectDelayed dpcd = null;
                    for (PeerConnectDelayed p : peers.values()) {
                        if (pc == p.getConnection()) {
                            p.setPendingConnection(false);
                            dpcd = p;
                            break;
                        }
                    }
                    new PeerStateTask(state, pc, dpcd).run();
                }
            });
        }

        /**
         * Runs on the main looper for one received packet. Data from the paired peer goes straight
         * to the callback. Data from a mapped peer is passed to its session; the first packet
         * after a connection is attached must carry version 0 before the pairing message is sent
         * back.
         */
        class DataReceivedTask implements Runnable {
            final PeerConnection pc;
            final byte[] data;
            final long receivedAt;

            DataReceivedTask(PeerConnection pc, byte[] data, long receivedAt) {
                this.pc = pc;
                this.data = data;
                this.receivedAt = receivedAt;
            }

            @Override
            public void run() {

                if (pairedPeerId != null && pc.getPeerId().equals(pairedPeerId)) {
                    Log.d("ConnectManager", "Received data from sharing partner!");
                    callback.onSharedData(data);
                    return;
                }

                PeerConnectDelayed dpcd = peers.get(pc.getPeerId());
                // attachConnection sets connecting when routing completes, so first is true only
                // for the first packet on a new connection. It is cleared here so later packets
                // skip the check; an unknown peer gives false.
                boolean first = (dpcd != null && dpcd.isConnecting());
                if (first) {
                    dpcd.setConnecting(false);

                    byte version = data[0];

                    if (version != 0) {
                        // Only version 0 is accepted; drop the connection otherwise.
                        disconnectPeer(dpcd);
                        return;
                    }

                    // Because this runs after the version check, a peer that fails the check is
                    // disconnected without receiving the pairing record.
                    if (pairingMessage != null) {
                        pc.sendMessage(pairingMessage);
                    }
                }

                // reset our timeout on this peer since we received a response.
                resetPeerActivity(pc);

                if (dpcd != null) {
                    Log.d("ConnectManager", "Mapping data from peer: " + pc.getPeerId() + ":");
                    // first tells the session whether this is the opening packet of the
                    // connection.
                    dpcd.getPeer().receive(data, first);
                } else {
                    Log.d("ConnectManager", "Ignoring data, as no model exists for dpc=" + String.valueOf(pc));
                }

                // sendTime holds the send time from sendToPeer; sent at 1000 and received at
                // 1250 records 250 ms. It is cleared so only the first response after a send is
                // measured.
                if (dpcd != null && dpcd.getSendTime() > 0) {
                    long latency = receivedAt - dpcd.getSendTime();
                    dpcd.clearSendTime();
                    Metrics.instance.recordLatency((int) latency);
                }
            }
        }

        /**
         * Handles pairing progress on the main looper. With no callback registered, every state is
         * dropped, a completed pairing included, so pairedPeerId stays unchanged.
         */
        class PairingStateTask implements Runnable {
            final DominionPairingState state;

            PairingStateTask(DominionPairingState dominionPairingState) {
                state = dominionPairingState;
            }

            @Override
            public void run() {
                if (callback == null) {
                    return;
                }

                switch (state.getState()) {
                    case otp_ready:
                        otpCode = state.getPairingCode();
                        callback.onPairingCode(otpCode);
                        break;
                    case failed_otp:
                        callback.onPairingEvent(BaseActivity.PairingEvent.OTP_MISMATCH);
                        break;
                    case failed_generic:
                        callback.onPairingEvent(BaseActivity.PairingEvent.OTP_TIMEOUT);
                        break;
                    case completed:
                        String peerId = state.getPeerId();

                        callback.onPairingEvent(BaseActivity.PairingEvent.PAIRING_COMPLETE);
                        pairedPeerId = peerId;

                        // The configuration connection is opened only when the completed code
                        // equals the code from otp_ready. A completion with no earlier otp_ready
                        // leaves otpCode null and opens nothing.
                        if (otpCode != null && state.getPairingCode().equals(otpCode)) {
                            // Wait a little before opening the configuration connection.
                            mainHandler.postDelayed(new SendConfigTask(), 1500);
                        }
                        break;
                }
            }

            /**
             * The returned connection is not kept here. Its routing_connected event matches
             * pairedPeerId in onPeerStateChanged and is stored there as connectedPeer.
             */
            class SendConfigTask implements Runnable {
                @Override
                public void run() {
                    // Open a configuration connection to the paired peer
                    MdgProxy.openPeerConnection(pairedPeerId, "dominion-configuration-1.0");
                }
            }
        }

        /**
         * Applies a routing state change to the mapped peer. delayedPeer is null when no entry
         * holds this connection, and activatePeer and disconnectPeer then do nothing.
         * routing_peer_not_paired and any other state are ignored here.
         */
        class PeerStateTask implements Runnable {
            final RoutingState state;
            final PeerConnection pc;
            final PeerConnectDelayed delayedPeer;

            PeerStateTask(RoutingState state, PeerConnection pc, PeerConnectDelayed delayedPeer) {
                this.state = state;
                this.pc = pc;
                this.delayedPeer = delayedPeer;
            }

            @Override
            public void run() {

                if (state == RoutingState.routing_connected) {
                    Telemetry.onRoutingConnected();
                    // The peer is looked up by id here, while delayedPeer was found by connection
                    // identity.
                    attachConnection(pc.getPeerId(), pc);
                } else if (state == RoutingState.routing_peer_not_available) {
                    // An unavailable or failed route marks the peer active, which isPeerReady
                    // reports, and refreshes the heating controller.
                    activatePeer(delayedPeer);
                } else if (state == RoutingState.routing_failed) {
                    activatePeer(delayedPeer);
                } else if (state == RoutingState.routing_disconnected)  {
                    // Metrics are flushed before the peer is disconnected and re-added for retry.
                    Metrics.instance.flush();
                    disconnectPeer(delayedPeer);
                }
            }
        }
    }

    /**
     * Created eagerly; getInstance hands out this one object.
     */
    private static final ConnectManager instance = new ConnectManager();
    /**
     * Built once and shared by every ping; it holds a single flag record with no data.
     */
    private static final MessageWriter pingMessage = buildPingMessage();

    /**
     * Replaced whole by buildPairingMessage; null until start or refreshPairing runs.
     */
    MessageWriter pairingMessage;

    static final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * elapsedRealtime of the last ping round. It starts at 0, so the first due check pings at
     * once.
     */
    private long lastPingTime;

    /**
     * The one activity that receives pairing and connection events; null when none is set.
     */
    BaseActivity callback;
    /**
     * Connection to the paired peer, set on its routing_connected and the only target of
     * sendBytes.
     */
    PeerConnection connectedPeer;

    /**
     * Posted only by schedulePoll with the ConnectManager token, so at most one poll is pending.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollTick();
        }
    };

    /**
     * True between a control_connected event and stopConnecting. While it is false, pollTick does
     * nothing and does not reschedule.
     */
    private boolean connecting = false;
    /**
     * True while the listeners added by start are registered; it makes start and stop return early
     * when repeated.
     */
    private boolean registered = false;

    /**
     * Keyed by peer id, which may be null, as HashMap allows a null key.
     */
    Map<String, PeerConnectDelayed> peers = new HashMap<>();

    /**
     * Either push key rebuilds the pairing message, while a change to any key rebroadcasts the
     * current message to connected peers.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("pushRegistrationToken".equals(key) || "pushSubscriptions".equals(key)) {
                buildPairingMessage();
            }

            if (pairingMessage != null) {
                broadcast(pairingMessage);
            }

        }
    };

    private ConnectManager() {
    }

    /**
     * Ping all connected peers and disconnect those that have been quiet for too long.
     */
    private void checkPeers() {
        for (PeerConnectDelayed dpcd : peers.values()) {
            if (dpcd.isConnected()) {
                // resetPeerActivity restarts this clock on each received packet. With pings every
                // 5000 ms, a peer that has sent nothing for more than 10001 ms, about two missed
                // rounds, is dropped.
                if (dpcd.getTimeSinceConnectStart() > 10001L) {
                    Log.d("ConnectManager", "Peer is too quiet, disconnecting " + dpcd.getPeerId());
                    disconnectPeer(dpcd);
                } else {
                    Log.d("ConnectManager", "Pinging peer " + dpcd.getPeerId());
                    dpcd.getConnection().sendMessage(pingMessage);
                }
            }
        }
    }

    private void resetPeerActivity(PeerConnection pc) {
        PeerConnectDelayed dpcd = peers.get(pc.getPeerId());
        if (dpcd != null) {
            // Restarting the connect clock marks the peer as recently heard from, which checkPeers
            // measures against.
            dpcd.markConnectStart();
        }
    }

    /**
     * Attaches a newly routed connection to its pending peer.
     */
    private void attachConnection(String peerId, PeerConnection pc) {
        PeerConnectDelayed dpcd = peers.get(peerId);
        if (dpcd == null || pc == null) return;

        // Setting connecting makes the next received packet count as the first one, checked for
        // its version. The active flag left by a failed or unavailable route is cleared.
        dpcd.attachConnection(pc);
        dpcd.setConnecting(true);

        if (dpcd.isActive()) dpcd.setActive(false);
    }

    private void disconnectPeer(PeerConnectDelayed dpcd) {
        if (dpcd != null) {
            dpcd.disconnect();
            // Re-adding the same session keeps the entry in peers, so it can be retried. Once it
            // reports not connected, its backoff is reset.
            addPeer(dpcd.getPeer());
        }
    }

    private void activatePeer(PeerConnectDelayed dpcd) {
        if (dpcd != null)
        {
            dpcd.setActive(true);
            HeatingController.getInstance().refresh();
        }
    }

    private void pingIfDue() {
        long elapsed = SystemClock.elapsedRealtime();
        // Example: last ping at 20000 and now 25100 gives 5100, which is due. Both this and
        // timeUntilPing use elapsedRealtime, the same clock as lastPingTime.
        if (elapsed - lastPingTime >= 5000L) {
            checkPeers();
            // Read again after checkPeers, so the next round comes 5000 ms after this one
            // finished.
            lastPingTime = SystemClock.elapsedRealtime();
        }
    }

    private void schedulePoll(long timeout) {
        // cancel old, if any
        mainHandler.removeCallbacksAndMessages("ConnectManager");
        // Identical string literals are one object, so the removal above cancels exactly the poll
        // posted here. postAtTime works on uptimeMillis; a zero or negative timeout is already due
        // and runs when the looper reaches it.
        mainHandler.postAtTime(pollRunnable, "ConnectManager", SystemClock.uptimeMillis() + timeout);
    }

    private void startConnecting() {
        if (connecting) {
            return;
        }

        Log.d("ConnectManager", "Peer connecting is active.");

        connecting = true;
        // Only the peer event listener is added; the control listener stays registered from start.
        MdgProxy.addListener(connectionListener);
    }

    private void stopConnecting() {
        if (!connecting) {
            return;
        }

        Log.d("ConnectManager", "Peer connecting stopped.");

        MdgProxy.removeListener(connectionListener);
        mainHandler.removeCallbacksAndMessages("ConnectManager");

        // disconnectAll also empties peers, so peers must be added again after the control link
        // comes back.
        disconnectAll();
        connecting = false;
    }


    private void connectPeers() {

        // Each peer chosen by peersToConnect gets one open attempt per poll.
        for (PeerConnectDelayed dpcd : peersToConnect()) {
            Log.d("ConnectManager", "Connecting to peer " + dpcd.getPeerId());

            PeerConnection pc = MdgProxy.openPeerConnection(dpcd.getPeerId(), "dominion-1.0");

            // The result is attached even when open returns null; only a real connection sets the
            // pending flag.
            dpcd.attachConnection(pc);
            if (pc != null) {
                dpcd.setPendingConnection(true);
            }
            // Backoff grows on every attempt, success or not. Only addPeer resets it, for an
            // unconnected peer.
            dpcd.increaseBackoff();
        }

        Log.d("ConnectManager", "Done connecting peers.");
    }

    /**
     * Record order: local id, push token (an empty record when no token is stored), the
     * notification mask of the selected house (0 when none is selected), then pairing type 8. Replaces any
     * earlier message.
     */
    private void buildPairingMessage() {
        String token = CumulusApplication.getPreferences().getString("pushRegistrationToken", null);

        House house = HouseManager.getInstance().getSelectedHouse();
        int subscriptions =  (house != null ? house.getNotificationMask() : 0);

        MessageWriter writer = new MessageWriter();
        // The local id arrives as hex text and is written as raw bytes.
        byte[] localId = InstallationCode.hexToBytes(MdgProxy.getLocalId());

        writer.writeBytes(DominionDeviceType.MDG.code,
                PropertyId.MDG_ADD_PAIRING.code,
                localId);

        byte[] tokenBytes;
        // A missing token becomes an empty array, which writeBytesRange encodes as a zero-length
        // record.
        if (token == null) {
            tokenBytes = new byte[0];
        } else {
            tokenBytes = token.getBytes(Charset.forName("UTF-8"));
        }

        writer.writeBytes(DominionDeviceType.MDG.code,
                PropertyId.MDG_PAIRING_NOTIFICATION_TOKEN.code,
                tokenBytes);
        writer.writeInt32(DominionDeviceType.MDG.code,
                PropertyId.MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS.code,
                subscriptions);
        writer.writeByte(DominionDeviceType.MDG.code,
                PropertyId.MDG_PAIRING_TYPE.code,
                8);

        this.pairingMessage = writer;
    }


    private static MessageWriter buildPingMessage() {
        MessageWriter writer = new MessageWriter();
        writer.writeFlag(Constants.PING.type,
                Constants.PING.property);
        return writer;
    }

    public static ConnectManager getInstance() {
        return instance;
    }

    final Transport.TransportListener connectionListener = new PeerEventListener();

    /**
     * Reposts control-state changes to the main looper, where MdgProxy gets the new state first.
     * control_connected starts peer connecting and clears the house selection, control_connecting
     * changes nothing more, and any other state stops connecting and reports a lost SDG
     * connection.
     */
    final Transport.TransportListener controlStateListener = new Transport.TransportListener() {

        @Override
        public void onControlStateChanged(final ConnectionEvent state) {
            Log.d("ConnectManager", "ControlState changed: " + state.toString());
            mainHandler.post(new Runnable() {
                public void run() {
                    MdgProxy.setControlState(state);
                    if (state == ConnectionEvent.control_connected) {

                        Telemetry.onControlConnected();

                        startConnecting();
                        HouseManager.getInstance().clearSelection();

                    } else if (state != ConnectionEvent.control_connecting){
                        ConnectManager.this.stopConnecting();
                        if (callback != null)
                            callback.onPairingEvent(BaseActivity.PairingEvent.LOST_SDG_CONNECTION);
                    }
                }
            });
        }
    };

    /**
     * Smallest remaining backoff among unconnected, not busy peers, or Long.MAX_VALUE when none
     * waits. Example: remaining delays of 3000 and 800 plus one connected peer give 800.
     */
    private long nextConnectDelay() {
        long bestTime = Long.MAX_VALUE;
        for (PeerConnectDelayed check : peers.values()) {
            boolean delay = !check.isConnected() && check.getRemainingDelay() < bestTime && !check.isBusy();
            if (delay) {
                bestTime = check.getRemainingDelay();
            }
        }

        return bestTime;
    }

    private long timeUntilPing() {
        // Example: last ping at 20000 and now 22000 gives 3000. Right after a ping round this is
        // about 5000.
        return this.lastPingTime + 5000L - SystemClock.elapsedRealtime();
    }

    private List<PeerConnectDelayed> peersToConnect() {
        List<PeerConnectDelayed> toConnect = new ArrayList<>();
        for (PeerConnectDelayed check : peers.values()) {
            // Same filter as nextConnectDelay, keeping only peers whose delay has run out.
            if (!check.isConnected() && check.getRemainingDelay() <= 0 && !check.isBusy()) {
                toConnect.add(check);
            }
        }
        return toConnect;
    }

    /**
     * Connects first, then pings, then sleeps until the earlier of the next backoff expiry and the
     * next ping. With no waiting peers, min falls back to the ping time, so while connecting the
     * loop wakes at least every 5000 ms.
     */
    private void pollTick() {
        if (!connecting) {
            return;
        }

        connectPeers();
        pingIfDue();
        schedulePoll(min(nextConnectDelay(), timeUntilPing()));
    }

    /**
     * False for an empty map.
     */
    public boolean hasDisconnectedPeer() {
        for (PeerConnectDelayed check : this.peers.values()) {
            if (!check.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown ids report false.
     */
    public boolean isPeerConnected(String peerId) {
        PeerConnectDelayed dpcd = this.peers.get(peerId);
        if (dpcd != null) {
            return dpcd.isConnected();
        }
        return false;
    }

    /**
     * Unknown ids report false. Ready means the active flag, set by a failed or unavailable route
     * and cleared when a connection attaches.
     */
    public boolean isPeerReady(String peerId) {
        PeerConnectDelayed dpcd = this.peers.get(peerId);
        if (dpcd != null) {
            return dpcd.isActive();
        }
        return false;
    }

    /**
     * The pairing message is built before the control listener is added, so it exists by the time
     * peers start connecting.
     */
    public void start() {
        if (registered) {
            return;
        }

        Log.d("ConnectManager", "Mdg connection active");

        CumulusApplication.getPreferences().registerOnSharedPreferenceChangeListener(prefsListener);
        buildPairingMessage();
        MdgProxy.addListener(controlStateListener);
        registered = true;
    }

    public void sendBytes(byte[] message, int off, int len) {
        // Goes only to the paired connection; with none, nothing is sent.
        if (connectedPeer != null) {
            connectedPeer.sendBytes(message, off, len);
        }
    }

    public void sendToPeer(String peerId, MessageWriter writer) {
        PeerConnectDelayed dpcd = peers.get(peerId);
        if (dpcd != null && dpcd.isConnected()) {
            // Each send overwrites the time, so latency runs from the latest send to the next
            // packet received.
            dpcd.setSendTime(System.currentTimeMillis());
            PeerConnection pc = dpcd.getConnection();
            pc.sendMessage(writer);
        }
    }

    public void setCallback(BaseActivity callback) {
        // Closes the paired connection and stops MDG pairing mode before switching the callback.
        if (this.connectedPeer != null) {
            this.connectedPeer.close();
            this.connectedPeer = null;
        }

        MdgProxy.stopPairing();
        this.callback = callback;
    }

    /** Drops the callback when it is the given activity, so an activity that is gone takes no more events. */
    public void removeCallback(BaseActivity activity) {
        if (this.callback == activity) {
            setCallback(null);
        }
    }

    public void stop() {
        if (registered) {
            MdgProxy.removeListener(controlStateListener);
            CumulusApplication.getPreferences().unregisterOnSharedPreferenceChangeListener(prefsListener);
            registered = false;
        }

        // stopConnecting runs even when start was never called; it returns at once if connecting
        // is false.
        stopConnecting();
    }

    /**
     * Unlike the preference listener, this always rebuilds before broadcasting to connected peers.
     */
    public void refreshPairing() {
        buildPairingMessage();
        if (pairingMessage != null) {
            broadcast(pairingMessage);
        }
    }

    public void addPeer(DeviceSession peer) {
        String peerId = peer.getPeerId();
        if (peerId != null) {
            Logger.log("Added pending peer connection for: " + peerId);
        }

        // A null peerId is still used as a key. A new peer triggers an immediate poll. A known,
        // unconnected peer gets its backoff reset and becomes eligible again on the next poll; a
        // connected peer is left unchanged.
        if (!peers.containsKey(peerId)) {
            PeerConnectDelayed dpcd = new PeerConnectDelayed(peer);
            peers.put(peerId, dpcd);

            Log.d("ConnectManager", "Added peer " + peerId + " to peers.");
            schedulePoll(0);
        } else {
            PeerConnectDelayed prev = peers.get(peerId);
            if (!prev.isConnected()) {
                prev.resetBackoff();
                prev.setPendingConnection(false);

                Log.d("ConnectManager", "Reset delay for unconnected peer " + peerId);
            }
        }
    }

    public void broadcast(MessageWriter writer) {
        // sendToPeer checks the connection again and stamps each peer's send time.
        for (PeerConnectDelayed dpcd : peers.values()) {
            if (dpcd.isConnected()) {
                sendToPeer(dpcd.getPeerId(), writer);
            }
        }
    }

    /**
     * Each session is disconnected before the map is cleared.
     */
    public void disconnectAll() {
        for (PeerConnectDelayed dpcd : peers.values()) {
            dpcd.disconnect();
        }
        peers.clear();
    }

    public void removePeer(String peerId) {
        PeerConnectDelayed dpcd = peers.remove(peerId);
        if (dpcd != null) {
            // A peer with a connection, even one still pending, is disconnected; the entry is
            // removed either way.
            if (dpcd.getConnection() != null) {
                dpcd.disconnect();
            }

            Log.d("ConnectManager", "Removed peer " + peerId + " from peers.");
        }
    }


    /**
     * Null for an unknown id.
     */
    public DeviceSession getPeerInfo(String peerId) {
        PeerConnectDelayed dpcd = peers.get(peerId);
        if (dpcd != null) {
            return dpcd.getPeer();
        }
        return null;
    }

    private long min(long a, long b) {
        return (a < b) ? a : b;
    }
}
