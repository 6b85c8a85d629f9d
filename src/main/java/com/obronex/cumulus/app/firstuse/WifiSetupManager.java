package com.obronex.cumulus.app.firstuse;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.obronex.smartapp.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import androidx.core.content.ContextCompat;
import app.dominion.mapping.Constants;
import app.dominion.mapping.DeviceDataModel;
import app.client.MdgProxy;
import app.client.MessageWriter;
import app.client.PeerConnection;
import app.client.RoutingState;
import app.client.Transport;
import network.PoorNetworkChecker;
import app.setup.phaseone.DialogHelper;
import app.setup.phaseone.GatewayLookup;
import app.setup.phaseone.NetworkSignal;
import app.wifi.AppUtils;

/**
 * This class is responsible for managing the wifi and p2p connections.
 */
public class WifiSetupManager implements Runnable {
    private static final String TAG = "LocalConnectManager";

    public enum SetupEvent {
        /**
         * Confirmation is required before the settings are received.
         */
        CONFIRMATION_REQUIRED,
        /**
         * The thermostat has confirmed and we are waiting for network details.
         */
        WAITING_FOR_DATA,
        /**
         * The thermostat has been connected via wifi and received network details.
         */
        CONNECTION_ESTABLISHED,
        /**
         * No thermostat wifi network was found.
         */
        WIFI_NOT_FOUND,
        /**
         * Android has not connected to the thermostat's network although it is available.
         */
        MANUAL_WIFI_NEEDED,
        /**
         * The connection has failed and the scanning will not continue.
         */
        CONNECTION_FAILED
    }

    public interface SetupListener {
        public void onSetupEvent(SetupEvent msg);
    };

    /**
     * Prefixes must stay lowercase, because names are lowercased before the prefix match.
     */
    public static final List<String> DEVICE_NAME_PREFIXES =
            Collections.unmodifiableList(Arrays.asList( "dominion", "devireg smart", "smart thermostat" ));

    /**
     * This is a keep-alive message which is sent on an interval to make sure the connection is kept open.
     */
    public static final MessageWriter KEEP_ALIVE = new MessageWriter();

    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Static blocks run in textual order, so INSTANCE is built before PAIR_TABLE is assigned
     * further down. The constructor must not touch PAIR_TABLE.
     */
    private static final WifiSetupManager INSTANCE;

    static {
        Constants c = Constants.INSTANCE;
        KEEP_ALIVE.writeFlag(c.installerClassId, c.itemInstallerSettingRestart);

        // Create the one instance
        INSTANCE = new WifiSetupManager();
    }

    /**
     * Get the single instance of this class
     * @return The one instance of WifiSetupManager
     */
    public static WifiSetupManager getInstance() {
        return INSTANCE;
    }

    static final Comparator SIGNAL_COMPARATOR = new Comparator<ScanResult>() {
        @Override
        public int compare(ScanResult lhs, ScanResult rhs) {

            // Sorts strongest first. Levels are negative dBm values, e.g. compare(-70, -40) = -40
            // - (-70) = 30, so -40 comes first. The values are small enough that the subtraction
            // cannot overflow.
            return rhs.level - lhs.level;
        }
    };

    private boolean scanRequested = false;

    /**
     * Callback for the network requested on SDK 29 and later.
     */
    public ConnectivityManager.NetworkCallback networkCallback = null;

    /**
     * With the new network-specific binding we have to wait for Android to establish and be bound to the "connected"
     * state before all network activity
     */
    public boolean networkBindPending = false;

    /**
     * While true, the setup screen's pause and resume leave the local link untouched.
     */
    public boolean suspended = false;

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());
    private WifiManager wifiManager;
    private ConnectionState state = ConnectionState.UNCONNECTED;
    private PeerConnection peerConnection;
    private DeviceDataModel bootstrapBuffer;
    private boolean awaitingInitialData;
    private long connectingToApStartTime;
    private long stateStartTime;
    private long lastKeepAliveTime;
    private SetupListener listener;
    private String networkKey;

    /**
     * The network dial-up happens in three steps:
     *
     * 1. Scan
     * 2. Connect to wifi
     * 3. Connect to gateway/peer
     */
    private enum ConnectionState {
        UNCONNECTED, SCANNING, CONNECTING_TO_AP, CONNECTING_TO_PEER, AWAITING_CONFIRM, AWAITING_DATA, CONNECTED
    }

    private final Transport.TransportListener peerListener = new Transport.TransportListener() {
        @Override
        public void onDataReceived(PeerConnection from, byte[] data) {
            // Add data to the buffer
            if (WifiSetupManager.this.peerConnection != null &&
                from.getPeerId().equals(WifiSetupManager.this.peerConnection.getPeerId()) &&
                WifiSetupManager.this.bootstrapBuffer != null)
            {
                // Only the first packet after routing_connected is parsed with 1, later ones with
                // 0. The flag is cleared here so exactly one packet gets it.
                WifiSetupManager.this.bootstrapBuffer.parseBytes(data, awaitingInitialData ? 1 : 0);
                awaitingInitialData = false;
            } else {
                Log.d(TAG ,"Incoming data from unexpected peer: " + from.getPeerId());
            }
        }

        @Override
        public void onPeerStateChanged(PeerConnection peer, RoutingState state) {
            if (state == RoutingState.routing_connected) {
                // A new routing connection always starts with an empty buffer. run() reads a
                // buffer size of 1 as the first data batch, so data from an earlier peer must not
                // survive.
                awaitingInitialData = true;
                peerConnection = peer;
                bootstrapBuffer = new DeviceDataModel();
            } else {
                // Unexpected disconnection, revert to previous connection process
                if(WifiSetupManager.this.state == ConnectionState.CONNECTING_TO_PEER) {
                    setState(ConnectionState.CONNECTING_TO_AP);
                }else if(WifiSetupManager.this.state != ConnectionState.UNCONNECTED){
                    if(!resetRequested) {
                        setState(ConnectionState.UNCONNECTED);
                    }else {
                        Log.d(TAG, "reset = true");
                    }
                }
            }
        }
    };

    private List<ScanResult> scanResults = Collections.emptyList();

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                // Clearing this allows connectToNetwork() to request the next scan.
                scanRequested = false;

                Log.d(TAG ,"Found networks");

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // Without fine location the results are treated as empty, which keeps run() in
                // SCANNING.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    List<ScanResult> unsortedResults = wifiManager.getScanResults();
                    scanResults = sortScanResults(unsortedResults);
                } else {
                    scanResults = Collections.emptyList();
                }

                Log.d(TAG ,"Found networks: " + scanResults.size());
            }
        }
    };

    private WifiSetupManager() {}

    /**
     * Look up the gateway IP of the current wifi network.
     */
    private String getGatewayAddress() {
        return new GatewayLookup().findGatewayIp(context);
    }

    /**
     * Check if the candidate list already holds a network with the given SSID.
     *
     * @param candidateList the candidates found so far
     * @param nameAsBytes the SSID Value to search for
     * @return true if provided name matches any candidate
     */
    private boolean containsCandidate(List<WifiNetwork> candidateList, byte[] nameAsBytes) {
        for (WifiNetwork candidate: candidateList) {
            if (Arrays.equals(candidate.ssid, nameAsBytes)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDeviceName(String candidate) {
        String loweredCandidate = candidate.toLowerCase();
        for (String prefix : DEVICE_NAME_PREFIXES) {
            if (loweredCandidate.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDeviceNameBytes(byte[] nameAsBytes) {
        try {
            // A null array throws and is caught, giving false. Malformed UTF-8 is replaced rather
            // than rejected, so such names still go through the prefix check.
            return isDeviceName(new String(nameAsBytes, UTF8));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if the timeout has elapsed, and send a keepalive message if it has.
     */
    private void sendKeepAliveIfDue() {
        if (peerConnection != null) {
            // At most one keep-alive per second. run() ticks every 500 ms, so one is sent about
            // every other tick.
            if (lastKeepAliveTime + 1000 < SystemClock.uptimeMillis()) {
                peerConnection.sendMessage(KEEP_ALIVE);
                lastKeepAliveTime = SystemClock.uptimeMillis();
            }
        }
    }

    /**
     * Start a scan if none is pending and connect to the given network unless already connected to it.
     */
    private void connectToNetwork(ScanResult nw) {
        Log.d(TAG, "Starting scan and trying to connect");
        // Avoids stacking scan requests; the flag is cleared when results arrive.
        if (!scanRequested) {
            wifiManager.startScan();
            scanRequested = true;
        }

        if (NetworkSignal.isConnectedTo(context, nw)) {
            Log.d(TAG, "connectToWifi: already connected, do nothing");
            return;
        }

        // Start wifi connection
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || networkBindPending) {
            NetworkSignal.connect(context, nw);
        } else {
            networkBindPending = true;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    networkBindPending = false;
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    networkBindPending = false;
                }
            };
            NetworkSignal.requestNetwork(context, nw, networkCallback);
        }
    }

    private void notifyListener(SetupEvent event) {
        if (listener != null) {
            listener.onSetupEvent(event);
        }
    }

    /**
     * Send confirmation to the thermostat that it can start connecting to a wifi network.
     */
    private void sendConfirmation() {
        byte[] myPhoneId = InstallationCode.hexToBytes(MdgProxy.getLocalId());
        MessageWriter confirmation = new MessageWriter();
        Constants c = Constants.INSTANCE;
        confirmation.writeBytes(c.installerClassId, c.itemInstallerSettingRestart, myPhoneId);
        peerConnection.sendMessage(confirmation);
        setState(ConnectionState.AWAITING_CONFIRM);
    }

    private void unbindProcessFromNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null removes the binding so traffic uses the default network again.
        cm.bindProcessToNetwork(null);
    }

    private void bindProcessToWifiNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for(Network network: cm.getAllNetworks()) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                cm.bindProcessToNetwork(network);
            }
        }
    }

    /**
     * Sort a list of scan results on signal strength and remove nameless and duplicate entries.
     *
     * @param unsortedList The scan results, in any order
     * @return The scan results, sorted by highest signal strength first
     */
    private static List<ScanResult> sortScanResults(List<ScanResult> unsortedList) {
        // Works on a copy so the caller's list is not changed. Sorting before removing duplicates
        // keeps the strongest entry per SSID: with "Home" at -50 and at -80, the -50 entry stays.
        // Empty (hidden) SSIDs are dropped.
        List<ScanResult> sortedList = new ArrayList<ScanResult>(unsortedList);
        Collections.sort(sortedList, SIGNAL_COMPARATOR);

        // Remove duplicate and nameless entries
        List<String> seenSsids = new ArrayList<String>(sortedList.size());
        Iterator<ScanResult> resultIterator = sortedList.iterator();
        while (resultIterator.hasNext()) {
            ScanResult result = resultIterator.next();
            if (result.SSID.equals("") || seenSsids.contains(result.SSID)) {
                resultIterator.remove();
            } else {
                seenSsids.add(result.SSID);
            }
        }

        return sortedList;
    }

    ///////////////////////////////////////////////////////////////////////////

    public <T extends Context&SetupListener> void start(T context) {
        // Calling start again first runs stop(), so the receiver is unregistered and the state
        // reset before the new context is taken.
        if (this.context != null) {
            stop();
        }

        this.listener = context;
        this.context = context;
        // Saved before any wifi change, so the UNCONNECTED path can restore this network later.
        this.networkKey = NetworkSignal.getCurrentNetworkKey(context);

        // Prepare for scanning
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Scanning needs wifi turned on.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // Make the broadcast receiver active
        IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        context.registerReceiver(scanReceiver, intentFilter);
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    public boolean hasAvailableDevice() {
        // True only when a thermostat is in the scan results, the phone is on its network and a
        // gateway address is found.
        ScanResult nw = findDevice(scanResults);
        if (nw == null) {
            return false;
        }

        if (!NetworkSignal.isConnectedTo(context, nw)) {
            return false;
        }

        // IP Address on network
        String ipAddress = getGatewayAddress();
        if (ipAddress == null) {
            return false;
        }

        return true;
    }

    public boolean isFirmwareOlderThan(int major, int minor, int build) {
        // Compare the thermostat's firmware version with the given one
        Constants c = Constants.INSTANCE;
        byte[] firmwareValues = getData(c.systemClassId, c.itemInstallerSettingsFW);
        byte[] firmwareBuild = getData(c.systemClassId, c.itemInstallerSettingsBuild);

        // Needs exactly 4 firmware bytes and 2 build bytes; anything else counts as older. Minor
        // sits at index 0 and major at index 1. The build is little-endian, e.g. {0x10, 0x27}
        // gives 10000. Major, minor and build are compared in that order, and an equal version
        // returns false.
        if (firmwareValues != null && firmwareValues.length == 4 && firmwareBuild != null && firmwareBuild.length == 2) {
            // FW Major/Minor
            int fwMajor = firmwareValues[1] & 0xff;
            int fwMinor = firmwareValues[0] & 0xff;

            int fwBuild = (firmwareBuild[0] & 0xff) | ((firmwareBuild[1] & 0xff) << 8);

            if (fwMajor < major) {
                return true;
            }

            if (fwMajor == major) {
                if (fwMinor < minor) {
                    return true;
                }

                if (fwMinor == minor) {
                    return fwBuild < build;
                }
            }
        } else {
            // We did not find a valid version
            return true;
        }

        return false;
    }

    public boolean isActive() {
        return state != ConnectionState.UNCONNECTED;
    }

    public void scheduleNext(int waitTime) {
        // Removing first keeps at most one pending run.
        handler.removeCallbacks(this);
        handler.postDelayed(this, waitTime);
    }

    private boolean resetRequested = false;

    public void requestReset() {
        resetRequested = true;
    }

    public void sendMessage(MessageWriter outgoingMsg) {
        if (peerConnection != null) {
            peerConnection.sendMessage(outgoingMsg);
        }
    }

    public void setState(ConnectionState state) {
        setStateNotifying(state, true);
    }

    /**
     * Entry actions run before this.state is assigned, so code inside a case still sees the
     * previous state. Listeners are told only when notifyListener is true; UNCONNECTED then
     * reports CONNECTION_FAILED.
     */
    public void setStateNotifying(ConnectionState state, boolean notifyListener) {
        Log.d(TAG, "SetState : "+state);
        switch (state) {
            case SCANNING:
                scanResults = Collections.emptyList();
                wifiManager.startScan();
                stateStartTime = SystemClock.uptimeMillis();
                break;
            case CONNECTING_TO_AP:
                connectingToApStartTime = SystemClock.uptimeMillis();
                break;
            case CONNECTING_TO_PEER:
                bootstrapBuffer = null;
                break;
            case AWAITING_CONFIRM:
                stateStartTime = SystemClock.uptimeMillis();
                if (notifyListener) {
                    notifyListener(SetupEvent.CONFIRMATION_REQUIRED);
                }
                break;
            case AWAITING_DATA:
                stateStartTime = SystemClock.uptimeMillis();
                if (notifyListener) {
                    notifyListener(SetupEvent.WAITING_FOR_DATA);
                }
                break;
            case CONNECTED:
                if (notifyListener) {
                    notifyListener(SetupEvent.CONNECTION_ESTABLISHED);
                }
                break;
            case UNCONNECTED:
                handler.removeCallbacks(this);

                unbindProcessFromNetwork(context);

                if (peerConnection != null) {
                    peerConnection.close();
                    peerConnection = null;
                }

                // On SDK 29 and later the requested network is released. Otherwise the network
                // saved under networkKey in start() is restored, using the thermostat found in the
                // last scan results.
                if (networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NetworkSignal.releaseNetwork(context, networkCallback);
                    networkCallback = null;
                    networkBindPending = false;
                } else {
                    ScanResult nw = findDevice(scanResults);
                    NetworkSignal.restoreNetwork(context, nw, networkKey);
                }

                if (notifyListener) {
                    notifyListener(SetupEvent.CONNECTION_FAILED);
                }

                break;
        }

        this.state = state;
    }

    /**
     * Start/restart scanning. This should normally be reserved for when scanning is needed,
     * since it disconnects all active connections.
     */
    public void beginScan() {
        // An established connection is only re-announced, never torn down.
        if (state == ConnectionState.CONNECTED) {
            notifyListener(SetupEvent.CONNECTION_ESTABLISHED);
            return;
        }

        // Remove any existing connection, get ready for a new one
        disconnect();
        if (state != ConnectionState.UNCONNECTED) {
            return;
        }

        MdgProxy.addListener(peerListener);
        handler.removeCallbacks(this);
        Log.d(TAG, "Started scanning for networks.");

        setState(ConnectionState.SCANNING);

        // Run now
        handler.post(this);
    }

    /**
     * Continue running, either after suspension or after a possible existing connection.
     */
    public void resume() {
        if (state == ConnectionState.CONNECTED) {
            notifyListener(SetupEvent.CONNECTION_ESTABLISHED);
        } else if (hasAvailableDevice()) {
            // Tears down silently, then starts at CONNECTING_TO_AP instead of scanning. The
            // earlier scan results are kept because UNCONNECTED does not clear them.
            setStateNotifying(ConnectionState.UNCONNECTED, false);

            MdgProxy.removeListener(peerListener);

            if (state != ConnectionState.UNCONNECTED) {
                return;
            }

            if (peerConnection != null) {
                peerConnection.close();
                peerConnection = null;
            }

            MdgProxy.addListener(peerListener);
            handler.removeCallbacks(this);
            Log.d(TAG, "Starting with wifi connection already established");
            stateStartTime = SystemClock.uptimeMillis();
            setState(ConnectionState.CONNECTING_TO_AP);

            // Run now
            handler.post(this);
        } else {
            beginScan();
        }
    }

    public void stop() {
        if (context == null) return;
        disconnect();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        try {
            context.unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException ex) {

        }

        MdgProxy.removeListener(peerListener);

        // A null context marks the manager as stopped, so the next start() does not call stop()
        // again and a second stop() does nothing.
        context = null;
        Log.d(TAG, "LocalConnectManager was stopped.");
    }

    public void disconnect() {
        setStateNotifying(ConnectionState.UNCONNECTED, false);
        MdgProxy.removeListener(peerListener);
    }

    private static class PairEntry {
        private final int ssidItem;
        private final int signalItem;

        public PairEntry(int ssidItem, int signalItem) {
            this.ssidItem = ssidItem;
            this.signalItem = signalItem;
        }
    }

    private static final PairEntry[] PAIR_TABLE;

    public static class WifiNetwork implements Comparable {
        public final byte[] ssid;
        public final int signal;

        public WifiNetwork(byte[] ssid, int signal) {
            this.ssid = ssid;
            this.signal = signal;
        }

        @Override
        public int compareTo(Object o) {
            // Orders by signal, highest first, like SIGNAL_COMPARATOR.
            return ((WifiNetwork)o).signal - this.signal;
        }
    }

    public boolean hasFlag(int deviceId, int attrId) {
        byte[] data = getData(deviceId, attrId);
        // True only when the first byte is exactly 1.
        return data != null && data.length > 0 && data[0] == 1;
    }

    public byte[] getPayload(int deviceId, int attrId) {
        // The first byte holds the payload length and must be non-zero,
        // the first payload byte must be non-zero as well.
        byte[] data = getData(deviceId, attrId);
        if (data != null && data.length > 1 && data[0] != 0 && data[1] != 0) {
            int length = data[0] & 0xff;
            if (data.length >= length + 1) {
                // Example: {3, 'a', 'b', 'c'} yields "abc". A declared length longer than the data
                // yields null.
                return Arrays.copyOfRange(data, 1, length + 1);
            }
        }

        return null;
    }

    @Override
    public void run() {
        // Once UNCONNECTED, the loop ends; nothing reschedules it until beginScan() or resume() is
        // called.
        if (!isActive()) {
            Log.d(TAG, "Stopping runnable. State="+state);
            return;
        }

        // Wait for network bind to complete
        if (networkBindPending) {
            scheduleNext(500);
            return;
        }

        if (state == ConnectionState.CONNECTING_TO_AP) {
            // After 30 s in CONNECTING_TO_AP with a thermostat still visible, the setup stops
            // without CONNECTION_FAILED and asks for a manual connection instead.
            if (connectingToApStartTime + 30000 < SystemClock.uptimeMillis() && findDevice(scanResults) != null) {

                // Let the user reconnect manually
                Log.d(TAG, "Unable to connect thermostat, ask user for manual connection");
                setStateNotifying(ConnectionState.UNCONNECTED, false);
                notifyListener(SetupEvent.MANUAL_WIFI_NEEDED);
                return;
            }
        }

        // Overall limit of 120 s since stateStartTime for every state except CONNECTED. Only
        // SCANNING, AWAITING_CONFIRM, AWAITING_DATA and resume() reset stateStartTime, so the
        // CONNECTING_* states count from the last of those.
        if (!isConnected() && stateStartTime + 120000L < SystemClock.uptimeMillis()) {
            Log.d(TAG, "Connection timout! State="+state);
            setState(ConnectionState.UNCONNECTED);
            return;
        }

        Log.d(TAG, "Running. State="+state);

        switch (state) {
            case SCANNING:
                // Any scan result moves on, not only a thermostat. CONNECTING_TO_AP then reports
                // WIFI_NOT_FOUND if none of the results matches.
                if (!scanResults.isEmpty()) {
                    setState(ConnectionState.CONNECTING_TO_AP);
                } else {
                    if (scanResults.isEmpty()) {
                        // Make sure location services are enabled, as that is a requirement for
                        // Android to scan for networks.
                        boolean locationEnabled = true;
                        try {
                            // If the setting cannot be read, location is assumed to be enabled.
                            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                            locationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
                        } catch (Settings.SettingNotFoundException e) {
                            Log.d(TAG, "Unable to get location setting", e);
                        }

                        if (!locationEnabled) {
                            String title = context.getString(R.string.setup_enable_location_title);
                            String body = context.getString(R.string.setup_enable_location_body);
                            // The state stays SCANNING with no pending run. After the settings
                            // screen, the loop restarts only through beginScan(), resume() or
                            // scheduleNext().
                            DialogHelper.showAlert(context, title, body, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    context.startActivity(locationSettingsIntent);
                                }
                            });

                            // Avoid scheduling the next loop without a reason
                            return;
                        }
                    }

                    if (stateStartTime + 10000L < SystemClock.uptimeMillis()) {
                        Log.d(TAG, "Connection timout! State="+state);
                        setState(ConnectionState.CONNECTING_TO_AP);
                    }
                }

                break;
            case CONNECTING_TO_AP:
                ScanResult nw = findDevice(scanResults);
                if(nw == null) {
                    Log.d(TAG ,"No wifi found");
                    setStateNotifying(ConnectionState.UNCONNECTED, false);
                    notifyListener(SetupEvent.WIFI_NOT_FOUND);
                    break;
                }

                // Make sure we have the wifi when running
                if (NetworkSignal.isConnectedTo(context, nw)) {

                    Log.d(TAG, "Connection to "+nw.SSID+" established, performing bootstrap");

                    String ip = getGatewayAddress();
                    // Without a gateway address the bootstrap has no target, so connecting is
                    // retried and checked again on the next tick.
                    if(ip == null || ip.equals("")) {
                        Log.d(TAG ,"GatewayIP is empty!");
                        connectToNetwork(nw);
                        break;
                    }

                    // Binds the whole process to wifi before bootstrapping, so sockets use the
                    // thermostat's network. If several wifi networks exist, the last one in
                    // getAllNetworks() stays bound.
                    bindProcessToWifiNetwork(context);

                    // Connect to peer ports
                    int bootstrapPort = 14641;

                    Log.d(TAG, "Connecting to "+ip+":"+bootstrapPort+"...");
                    // On success the state waits in CONNECTING_TO_PEER until peerListener reports
                    // routing_connected.
                    if (MdgProxy.bootstrapWifi(ip, bootstrapPort)) {
                        Log.d(TAG, "MdgProxy.wifiBootstrap invoked.");
                        setState(ConnectionState.CONNECTING_TO_PEER);
                    } else {
                        Log.d(TAG, "Failed to connect to "+ip+":"+bootstrapPort+" locally.");

                        // Just repeat the process again
                        connectToNetwork(nw);
                    }
                } else {
                    try {
                        // In this case run() returns before scheduleNext, so the loop does not run
                        // again on its own.
                        if (NetworkSignal.isNetworkSaved(context, nw)
                            && PoorNetworkChecker.isPoorNetworkAvoidanceSupported(context)
                            && PoorNetworkChecker.isPoorNetworkAvoidanceEnabled(context)
                        ) {
                            return;
                        }
                    } catch (Exception e) {
                        // A failed check is only logged; connecting continues as usual.
                        Log.d(TAG, "Exception while determining poorNetworkAvoidance", e);
                    }

                    // Just repeat the process again
                    connectToNetwork(nw);
                }

                break;
            case CONNECTING_TO_PEER:
                // If this is the first part of the data we need to send a confirmation that we are good to accept settings.

                if (bootstrapBuffer != null) {
                    // A size of 1 means only the first batch has arrived; confirmation is sent
                    // only when the installation code is in it. sendConfirmation() moves the state
                    // to AWAITING_CONFIRM.
                    if (bootstrapBuffer.size() == 1) {
                        // First data has been received, confirm that we are good to receive settings
                        Constants c = Constants.INSTANCE;
                        byte[] installationCode = getData(c.installerClassId, c.itemInstallerSettingRestart);
                        if (installationCode != null) {
                            // Have correct installation code, send confirmation
                            sendConfirmation();
                        }
                    } else if (bootstrapBuffer.size() > 1) {
                        // Confirmation must have been given, now we're waiting for the data
                        setState(ConnectionState.AWAITING_DATA);
                    }
                }

                break;
            case AWAITING_CONFIRM:
                // More than one entry in the buffer means the thermostat accepted the
                // confirmation.
                if (bootstrapBuffer != null && bootstrapBuffer.size() > 1) {
                    // Confirmation must have been given, now we're waiting for the data
                    setState(ConnectionState.AWAITING_DATA);
                }

                sendKeepAliveIfDue();

                break;
            case AWAITING_DATA:
            {
                if (bootstrapBuffer != null) {
                    // Make sure received data contains the SSID and the connection flag
                    Constants c = Constants.INSTANCE;
                    // Both the SSID in the buffer and the wifi-connected status item must be
                    // present before the setup counts as CONNECTED.
                    byte[] ssid = bootstrapBuffer.getValue(c.installerClassId, c.itemInstallerSettingsSSID);
                    byte[] wifiConnected = getData(c.statusClassId, c.itemReservationWifiConnected);
                    if (ssid != null && wifiConnected != null) {
                        setState(ConnectionState.CONNECTED);
                    }
                }

                sendKeepAliveIfDue();
            }
            break;
            case CONNECTED:
                sendKeepAliveIfDue();
                break;
        }

        // Every active state polls again after 500 ms.
        scheduleNext(500);
    }

    public DeviceDataModel getBootstrapBuffer() {
        return bootstrapBuffer;
    }

    public String getString(int deviceId, int attrId) {
        byte[] data = getData(deviceId, attrId);
        if (data != null && data.length > 1 && data[0] != 0 && data[1] != 0) {
            int length = data[0] & 0xff;
            if (data.length >= length + 1) {
                // Same length rules as getPayload(); bytes 1 to length are decoded as UTF-8.
                return new String(data, 1, length, UTF8);
            }
        }

        return null;
    }

    public byte[] getData(int deviceId, int attrId) {
        byte[] data = null;
        // Returns null before the first routing_connected and after CONNECTING_TO_PEER has dropped
        // the buffer.
        if (bootstrapBuffer != null) {
            data = bootstrapBuffer.getValue(deviceId, attrId);
        }

        return data;
    }

    public String getPeerAddress() {
        return peerConnection != null ? peerConnection.getPeerId() : null;
    }

    static {
        Constants c = Constants.INSTANCE;
        // Each entry pairs an SSID item with its signal item for one of ten
        // slots in wifiListClassId.
        PAIR_TABLE = new PairEntry[] {
                new PairEntry(c.itemReservationWifiSSID1, c.itemReservationWifiSignalSSID1),
                new PairEntry(c.itemReservationWifiSSID2, c.itemReservationWifiSignalSSID2),
                new PairEntry(c.itemReservationWifiSSID3, c.itemReservationWifiSignalSSID3),
                new PairEntry(c.itemReservationWifiSSID4, c.itemReservationWifiSignalSSID4),
                new PairEntry(c.itemReservationWifiSSID5, c.itemReservationWifiSignalSSID5),
                new PairEntry(c.itemReservationWifiSSID6, c.itemReservationWifiSignalSSID6),
                new PairEntry(c.itemReservationWifiSSID7, c.itemReservationWifiSignalSSID7),
                new PairEntry(c.itemReservationWifiSSID8, c.itemReservationWifiSignalSSID8),
                new PairEntry(c.itemReservationWifiSSID9, c.itemReservationWifiSignalSSID9),
                new PairEntry(c.itemReservationWifiSSID10, c.itemReservationWifiSignalSSID10)
        };
    }

    /**
     * Returns the first entry with supported security and a device-name prefix. scanResults is
     * sorted strongest first, so this is the strongest thermostat. Returns null for a null or
     * empty list.
     */
    private ScanResult findDevice(List<ScanResult> candidates) {
        if (candidates != null) {
            for (ScanResult candidate: candidates) {
                if (NetworkSignal.isSupportedSecurity(candidate.capabilities) && isDeviceName(candidate.SSID)) {
                    Log.d(TAG, "Including "+candidate.SSID+" in list of available devices");
                    return candidate;
                }

                Log.d(TAG, "Skipping "+candidate.SSID+" as a device");
            }
        }

        return null;
    }

    /**
     * Build a list of candidates from both the candidates reported by the thermostat and the
     * scanned wifis, with the reported candidates first. Duplicates and other thermostats are
     * skipped.
     */
    public List<WifiNetwork> buildCandidates() {
        // Up to ten networks reported by the thermostat come first, in PAIR_TABLE order, then the
        // scanned ones in signal order. An SSID already taken from the thermostat list is not
        // added again from the scan.
        List<WifiNetwork> candidates = new ArrayList<WifiNetwork>();

        // Add all candidates
        for (PairEntry pair: PAIR_TABLE) {
            Constants c = Constants.INSTANCE;
            byte[] nameAsBytes = getPayload(c.wifiListClassId, pair.ssidItem);
            byte[] signalAsBytes = getData(c.wifiListClassId, pair.signalItem);

            if (nameAsBytes != null && signalAsBytes != null && signalAsBytes.length > 0) {

                byte signal = signalAsBytes[0];

                // Already in list?
                if (containsCandidate(candidates, nameAsBytes)) {
                    continue;
                }

                // Skip all other thermostats
                if (isDeviceNameBytes(nameAsBytes)) {
                    continue;
                }

                int percent = AppUtils.signalToPercent(signal);
                candidates.add(new WifiNetwork(nameAsBytes, percent));
            }
        }

        // Add all scans
        for(ScanResult res: scanResults) {
            String ssid= res.SSID;
            // Only 2.4 GHz networks are kept (frequency in MHz below 2500). SSIDs longer than 32
            // UTF-8 bytes are skipped, since 802.11 SSIDs hold at most 32 bytes.
            boolean is24Ghz = res.frequency < 2500;
            byte[] ssidAsBytes = ssid.getBytes(WifiSetupManager.UTF8);

            if(!is24Ghz || containsCandidate(candidates, ssidAsBytes) || ssidAsBytes.length > 32 || isDeviceName(ssid)) {
                continue;
            }

            // With 90 levels the result ranges from 0 to 89.
            int percent = WifiManager.calculateSignalLevel(res.level, 90);
            candidates.add(new WifiNetwork(ssidAsBytes, percent));
        }

        return candidates;
    }
}
