/*
 * Bridges the MDG library and the app. It forwards connection, pairing and call requests to the
 * library, and it receives the library's callbacks because it registers itself as the library's
 * client. Control, routing, pairing and incoming-data callbacks are re-posted to the Android main
 * thread, where a snapshot of the registered transport listeners is notified. A shared map links
 * each library connection handle to one MdgPeerConnection wrapper. The map is filled when calls
 * are placed or a routing connection appears, and entries are removed when routing leaves the
 * connected state. The class also gives the library device properties, a fixed service
 * configuration, its preferences and the paired-peer list.
 */
package app.client;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.db.HomeDatabase;
import app.mdg.MdgClientBase;
import app.mdg.PrivateKeyCodec;
import app.wifi.AppUtils;
import com.obronex.cumulus.app.CumulusApplication;
import com.obnefen.mdglib.MdgLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class MdgClient extends MdgClientBase {

    /**
     * Created lazily by getInstance. The constructor is public, so a direct new creates a separate
     * client.
     */
    private static MdgClient instance;

    /**
     * Private preferences file "mdgLibClient". needsKeyReset opens the same file by name, so the
     * two names must stay identical.
     */
    private final SharedPreferences pref;
    /**
     * Changed by addListener/removeListener. Every dispatch iterates a copy, so a listener can
     * unregister during its own callback without a ConcurrentModificationException.
     */
    private final List<Transport.TransportListener> listeners = new ArrayList<>();
    /**
     * Holds the latest identity given to addPairing. It is the only peer isSharingAllowed accepts,
     * and it is the extra entry loadPairingByIndex returns after the database peers.
     */
    private String pairedPeerId;
    /**
     * Snapshot of the database's paired peers. It is reloaded whenever loadPairingByIndex is
     * called with index 0, or on first use.
     */
    private List<String> pairedPeerIds;
    public final MdgLib mdgLib;
    /**
     * Maps each library handle to its wrapper, so every callback for that handle passes the same
     * MdgPeerConnection object to listeners.
     */
    private final Map<MdgLib.PeerConnection, MdgPeerConnection> mdgPeerConnections = new HashMap<>();
    /**
     * Both caches start null and are filled on first use. After that they are returned unchanged
     * for the life of this instance.
     */
    private String cpuInfoCache = null;
    private String deviceTypeCache = null;

    public MdgClient(Context context) {
        pref = context.getSharedPreferences("mdgLibClient", Context.MODE_PRIVATE);
        // Passing this object to the library routes all library callbacks to the overrides below.
        mdgLib = MdgLib.getInstance(this);
    }

    /**
     * Builds a device label from brand and model, treating a null value as empty. The brand is
     * prefixed unless the model already starts with it, ignoring case.
     */
    private String getDeviceType() {
        if (deviceTypeCache != null)
            return deviceTypeCache;

        String manufacture = Build.BRAND;
        if (manufacture == null) {
            manufacture = "";
        }
        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }
        // Example: brand "abc" with model "Z9" gives "abc Z9", while brand "abc" with model "ABC
        // Z9" stays "ABC Z9".
        if (!model.toLowerCase(Locale.US).startsWith(manufacture.toLowerCase(Locale.US))) {
            model = manufacture + " " + model;
        }
        deviceTypeCache = model;
        return model;
    }

    /**
     * Returns the charge as a percentage, or -1 when the battery broadcast or either extra is
     * missing.
     */
    private float getBatteryLevel() {
        Context context = CumulusApplication.getAppContext();
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery broadcast, or null.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null)
            return -1;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1)
            return -1;

        // Example: level 45 with scale 50 gives 45/50*100 = 90.0.
        return ((float)level / (float)scale) * 100.0f;
    }

    /**
     * Assembles the properties sent to the library on connect. Fixed app build values come first,
     * then values read from the device.
     */
    private Properties buildClientProperties() {
        Properties clientProperties = new Properties();
        clientProperties.setProperty("app.package.name", "com.example.smartapp");
        clientProperties.setProperty("app.display.name", "release");
        clientProperties.setProperty("app.flavor.name", "examplePlayDominion");
        clientProperties.setProperty("app.version.name", "Android-1.2.7");
        clientProperties.setProperty("app.version.code", String.valueOf(12417));
        clientProperties.setProperty("app.git.sha", "8fd2f1b66e7f70bfca9c7ae30195d3da7fd8d896");
        clientProperties.setProperty("app.build.time", "2023-11-08T14:28Z");
        clientProperties.setProperty("app.device.os", "Android API " + Build.VERSION.SDK_INT);
        // The device values are collected in one try block. If one throws, the values set before
        // it are kept and the later ones are left out.
        try {
            clientProperties.setProperty("app.device.type", getDeviceType());
            clientProperties.setProperty("app.device.battery", String.valueOf(getBatteryLevel()));
            clientProperties.setProperty("app.cpu.info", getCpuInfo());
            clientProperties.setProperty("app.network.type", AppUtils.getNetworkType());
        } catch (Exception e) {
            Log.e("MdgLibClient", "clientProps failed, only partial info", e);
        }
        Log.d("MdgLibClient", "Connect properties:" + clientProperties.toString());
        return clientProperties;
    }

    /**
     * Collects the "Processor" and "Hardware" lines from /proc/cpuinfo into one comma-separated
     * string.
     */
    private String getCpuInfo() {
        if (cpuInfoCache != null)
            return cpuInfoCache;

        boolean hasPName = false;
        StringBuilder sb = new StringBuilder();
        final File cpuInfoFile = new File("/proc/cpuinfo");
        if (cpuInfoFile.exists()) {
            FileReader fstream = null;
            try {
                fstream = new FileReader(cpuInfoFile);
                BufferedReader in = new BufferedReader(fstream);
                String line;
                while ((line = in.readLine()) != null) {
                    // Only the first Processor line is kept. Every Hardware line that matches is
                    // appended.
                    if (!hasPName)
                        hasPName = appendCpuField(sb, line, "Processor");
                    appendCpuField(sb, line, "Hardware");
                }
            } catch (IOException e) {
                // Keep whatever was read so far.
            } finally {
                try {
                    if (fstream != null)
                        fstream.close();
                } catch (Exception e) {
                    // Ignore close failures.
                }
            }
        }
        // An empty result is cached as well, when the file is absent or unreadable, so the file is
        // never read again by this instance.
        cpuInfoCache = sb.toString();
        return cpuInfoCache;
    }

    /**
     * Synchronized so concurrent first calls create one instance. The context is used only on the
     * first call.
     */
    public static synchronized MdgClient getInstance(Context context) {
        if (instance == null) {
            instance = new MdgClient(context);
        }
        return instance;
    }

    /**
     * Returns {@code true} if the local client private key is corrupt.
     */
    public static boolean needsKeyReset(Context context) {
        // This must open the same preferences file the constructor uses, because it is static and
        // has no instance to read from.
        SharedPreferences pref = context.getSharedPreferences("mdgLibClient", Context.MODE_PRIVATE);
        String key = pref.getString("tdg.lib.private.key", null);
        // A missing key means no reset is needed.
        if (key == null) {
            return false;
        }
        PrivateKeyCodec keyCodec = PrivateKeyCodec.getInstance();
        try {
            // Keys of 64 characters or fewer are not decoded and count as valid. A longer key
            // needs a reset only when decoding throws.
            if (key.length() > 64) {
                keyCodec.decode(key);
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Adds the property of the given fieldName to the given StringBuilder
     * if the given line starts with the fieldName.
     *
     * @return {@code true} if the field was added to the StringBuilder.
     */
    private boolean appendCpuField(StringBuilder sb, String line, String fieldName) {
        if (line.startsWith(fieldName)) {
            int index = line.indexOf(':');
            // The value starts two characters after the colon, skipping ": ". Example:
            // "Hardware\t: XYZ" has its colon at index 9, so the text from index 11 gives
            // "Hardware:XYZ". A line with nothing after the colon and space is not appended.
            if (index > 0 && (index+2) < line.length()) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(fieldName);
                sb.append(':');
                sb.append(line.substring(index+2));
                return true;
            }
        }
        return false;
    }

    public void pairRemote(final String otp) {
        mdgLib.pairRemote(otp);
    }

    public MdgPeerConnection placeLocalCall(final String peerId, final String protocol, String ipAddress, int port, int connectingTimeoutSeconds) {
        Log.d("MdgLibClient", "placeCallLocal, peerId=" + peerId);
        // MdgPeerConnection rejects a null handle with IllegalArgumentException, so a null return
        // here propagates as that exception.
        MdgLib.PeerConnection mdgConnection = mdgLib.placeCallLocal(peerId, protocol, ipAddress, port, connectingTimeoutSeconds);
        MdgPeerConnection mdgPeerConnection = new MdgPeerConnection(mdgConnection);
        // Registering the wrapper lets later data and routing callbacks for this handle resolve to
        // the object returned here.
        this.mdgPeerConnections.put(mdgConnection, mdgPeerConnection);
        return mdgPeerConnection;
    }

    /**
     * Establishes remote connection to MDG Peer.
     *
     * @param peer             The peer to connect to.
     * @param service          The service to connect to.
     * @param requestTimeoutSec Timeout value, in seconds.
     */
    public MdgPeerConnection placeRemoteCall(final String peer, final String service, int requestTimeoutSec) {
        Log.d("MdgLibClient", "Place call remote, peerId=" + peer);
        MdgLib.PeerConnection mdgConnection = mdgLib.placeCallRemote(peer, service, requestTimeoutSec);
        // Registered the same way as in placeLocalCall, so callbacks for this handle find this
        // wrapper.
        MdgPeerConnection mdgPeerConnection = new MdgPeerConnection(mdgConnection);
        this.mdgPeerConnections.put(mdgConnection, mdgPeerConnection);
        return mdgPeerConnection;
    }

    public void removeListener(Transport.TransportListener listener) {
        listeners.remove(listener);
    }

    public String getLocalIdentity() {
        // The local identity is read from the library on every call and is not cached.
        return mdgLib.whoAmI();
    }

    @Override
    public String getPresetIdentity() {
        return null;
    }

    /**
     * Every peer is allowed.
     */
    @Override
    public boolean isPeerAllowed(String peerId) {
        return true;
    }

    /**
     * Called after OTP pairing is performed; only the identity of the paired peer is remembered.
     */
    @Override
    public void addPairing(String identity) {
        // Only the latest identity is kept, in memory. A later call overwrites the earlier one.
        this.pairedPeerId = identity;
        Log.d("MdgLibClient", "addPairing from MDGLIb for device " + identity + " ignored.");
    }

    @Override
    public void removePairing(String identity) {
        // Nothing is removed: pairedPeerId keeps its value, so sharing with that peer stays
        // allowed.
        Log.d("MdgLibClient", "removePairing from MDGLIb for device " + identity + " ignored.");
    }

    /**
     * Called when MDG Library changes control state.
     */
    @Override
    public void controlStateChanged(MdgLib.ControlState controlState) {
        Log.d("MdgLibClient", "controlStateChanged: " + controlState);
        // This conversion goes by ordinal, so ConnectionEvent must declare its constants in the
        // same order as the library's control states.
        ConnectionEvent connectionEvent = ConnectionEvent.fromOrdinal(controlState.ordinal());
        // Listeners are always notified on the main thread, whatever thread the library calls
        // from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Transport.TransportListener> listenersCopy = new ArrayList<>(listeners);
                for (Transport.TransportListener listener : listenersCopy) {
                    listener.onControlStateChanged(connectionEvent);
                }
            }
        });
    }

    @Override
    public void onException(Throwable throwable) {
        Log.d("MdgLibClient", "caught exception ", throwable);
    }

    /**
     * Called when a peer sends data over a peer connection.
     *
     * @param mdgConnection    The connection on which the data was sent.
     * @param bytes   The data sent by the peer.
     */
    @Override
    public void incomingDataFromPeer(final MdgLib.PeerConnection mdgConnection, final byte[] bytes) {
        Log.d("MdgLibClient", "incomingDataFromPeer: " + mdgConnection);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This is null for a handle that was never registered or has already been removed
                // by routingStateChanged. Listeners receive that null.
                MdgPeerConnection connection = mdgPeerConnections.get(mdgConnection);
                List<Transport.TransportListener> listenersCopy = new ArrayList<>(listeners);
                for (Transport.TransportListener listener : listenersCopy) {
                    listener.onDataReceived(connection, bytes);
                }
            }
        });
    }

    /**
     * Gets the paired peer id by index. Returns null to end the loop.
     */
    @Override
    public String loadPairingByIndex(int i) {
        // Index 0 starts a new pass and reloads the peers from the database.
        if (i == 0 || pairedPeerIds == null) {
            HomeDatabase homeDatabase = HomeDatabase.getInstance();
            pairedPeerIds = new ArrayList<>(homeDatabase.getPairingPeers());
        }
        // Example: with two stored peers, i=0 and i=1 return them, i=2 returns pairedPeerId, and
        // i=3 returns null. If pairedPeerId is null, the pass ends at i=2.
        if (i < pairedPeerIds.size()) {
            String peerId = pairedPeerIds.get(i);
            Log.d("MdgLibClient", "loadPairingByIndex from MDGLIb. i=" + i + ", peerId=" + peerId);
            return peerId;
        } else if (i == pairedPeerIds.size()) {
            Log.d("MdgLibClient", "Setting share to/from pairing to: " + pairedPeerId);
            return pairedPeerId;
        } else {
            Log.d("MdgLibClient", "Finished settings pairings");
            return null;
        }

    }

    /**
     * Called when a tunneled peer connection changes state.
     */
    @Override
    public void routingStateChanged(final MdgLib.PeerConnection peerConnection, final MdgLib.RoutingState routingState) {
        Log.d("MdgLibClient", "Routing state changed, tpc=" + peerConnection + ", state=" + routingState);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MdgPeerConnection mdgPeerConnection = mdgPeerConnections.get(peerConnection);
                // A connected handle that is not yet in the map is wrapped and added, so incoming
                // connections get a wrapper too.
                if (routingState == MdgLib.RoutingState.mdg_routing_connected) {
                    if (mdgPeerConnection == null) {
                        mdgPeerConnection = new MdgPeerConnection(peerConnection);
                        mdgPeerConnections.put(peerConnection, mdgPeerConnection);
                    }
                } else {
                    // Every other state drops the mapping. The wrapper already fetched is still
                    // passed to listeners, so this last notification carries the same object as
                    // earlier ones.
                    mdgPeerConnections.remove(peerConnection);
                }
                // This throws IllegalArgumentException for any library state that fromMdgState
                // does not map.
                RoutingState state = RoutingState.fromMdgState(routingState);
                List<Transport.TransportListener> listenersCopy = new ArrayList<>(listeners);
                for (Transport.TransportListener listener : listenersCopy) {
                    listener.onPeerStateChanged(mdgPeerConnection, state);
                }
            }
        });

    }

    /**
     * Test if a peer can be allowed to share with.
     */
    @Override
    public boolean isSharingAllowed(String identity) {
        Log.d("MdgLibClient", "loadPairingByIndex from MDGLIb - saying no. Need changing once we do p2p pairing transfers");
        // Only the identity stored by addPairing matches. Before any pairing, pairedPeerId is null
        // and every identity is refused.
        return pairedPeerId != null && pairedPeerId.equals(identity);
    }

    /**
     * Returns the client properties.
     */
    @Override
    public Properties getClientProperties() {
        // Properties are rebuilt on each call, so battery and network type are current. Device
        // type and CPU info come from the caches.
        return buildClientProperties();
    }

    /**
     * Called when the MDG library pairing state changes.
     */
    @Override
    public void pairingStateChanged(final MdgLib.PairingState pState) {
        Log.d("MdgLibClient", "pairingStateChanged: " + pState);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Transport.TransportListener> listenersCopy = new ArrayList<>(listeners);
                for (Transport.TransportListener listener : listenersCopy) {
                    // Each listener receives its own wrapper around the same library state.
                    listener.onPairingStateChanged(new DominionPairingStateMdg(pState));
                }
            }
        });
    }

    /**
     * Returns the MDG configuration.
     */
    @Override
    public com.obnefen.mdglib.MdgConfiguration getConfiguration() {
        // Four service endpoints, all on port 443. A one-element list holding a fixed string is
        // passed with them, and the third argument is null.
        List<com.obnefen.mdglib.MdgConfiguration.ServiceEndpoint> serviceEndpoints = new ArrayList<>(4);
        serviceEndpoints.add(new com.obnefen.mdglib.MdgConfiguration.ServiceEndpoint("203.0.113.1", 443));
        serviceEndpoints.add(new com.obnefen.mdglib.MdgConfiguration.ServiceEndpoint("203.0.113.2", 443));
        serviceEndpoints.add(new com.obnefen.mdglib.MdgConfiguration.ServiceEndpoint("203.0.113.3", 443));
        serviceEndpoints.add(new com.obnefen.mdglib.MdgConfiguration.ServiceEndpoint("203.0.113.4", 443));
        return new com.obnefen.mdglib.MdgConfiguration(serviceEndpoints,
                Collections.singletonList("7eb219940becd950fffdde114729a902ceed93cfc5e112b5d52daa18e7a53d30"), null);
    }

    /**
     * Returns the client's shared preferences.
     */
    @Override
    protected SharedPreferences getPreferences() {
        return pref;
    }

    public void addListener(Transport.TransportListener listener) {
        listeners.add(listener);
    }


    public void startConnecting() {
        // The same library switch serves both start and stop: true here, false in stopConnecting.
        mdgLib.setConnectSwitch(true);
    }

    public void stopPairingMode() {
        mdgLib.disablePairingMode();
    }

    public void stopConnecting() {
        mdgLib.setConnectSwitch(false);
    }

    public void startPairingMode(int timeout_seconds) {
        // Disabling first ends any running pairing window, so the new timeout always starts fresh.
        mdgLib.disablePairingMode();
        mdgLib.enablePairingMode(timeout_seconds);
    }
}
