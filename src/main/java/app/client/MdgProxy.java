/*
 * Static facade choosing between a real MDG transport and a demo transport, with every call
 * forwarded to whichever is active. getInstance must run first, because only the constructor sets
 * activeClient. Listeners registered here are remembered, so switchClient can move them when the
 * active transport changes. The static controlState records the last control event set by callers.
 */
package app.client;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.obronex.cumulus.app.SessionEvent;
import com.microsoft.appcenter.analytics.Analytics;

public class MdgProxy {

    /**
     * Starts as not desired and is set back to that by disconnect.
     */
    static ConnectionEvent controlState = ConnectionEvent.control_not_desired;
    private static MdgProxy instance;
    /**
     * Set only in the constructor. realClient stays null when creating the real client fails.
     */
    private static Transport demoClient;
    private static Transport activeClient;
    private static Transport realClient;
    /**
     * Listeners added through MdgProxy; they move along when the active client changes.
     */
    private static final List<Transport.TransportListener> listeners = new ArrayList<>();

    private MdgProxy(Context context) {
        demoClient = DominionDemoClient.getInstance();
        try {
            // If this throws, realClient stays null, so hasRealClient returns false and
            // activateRealMode always returns false.
            activeClient = realClient = createRealClient(context);
        }
        catch (Exception | LinkageError e) {
            Log.e("MdgProxy", "No Mdglib for this platform was able to start. Not creating real Mdg client.", e);
            activeClient = demoClient;
        }
    }

    public static void addListener(Transport.TransportListener listener) {
        listeners.add(listener);
        // The listener goes both to the proxy's list and to the current client, so it follows
        // later switches.
        activeClient.addListener(listener);
    }

    public static void connect() {
        Log.d("MdgProxy", "Connecting to MDG.");
        activeClient.start();
    }

    public static PeerConnection openPeerConnection(String peerId, String protocol) {
        PeerConnection conn = null;
        try {
            // Ten is passed as the connection timeout. A ClientException gives a null result.
            conn = activeClient.openConnection(peerId, protocol, 10);
        } catch (ClientException e) {
            Log.e("MdgProxy", "failed to setPeerConnection to peer.", e);
        }
        return conn;
    }

    private static Transport createRealClient(Context context) {
        return new MdgClientAdapter(context);
    }

    public static void stopPairing() {
        activeClient.disablePairingMode();
    }

    public static void disconnect() {
        // The control state is cleared before stopping, so isControlConnected is false even if
        // stop throws.
        setControlState(ConnectionEvent.control_not_desired);
        activeClient.stop();
        Log.d("MdgProxy", "Disconnected from MDG.");
    }

    public static void startPairing() {
        // 120 is passed as the pairing timeout.
        activeClient.enablePairingMode(120);
    }


    public static MdgProxy getInstance(Context context) {
        // Not synchronized. The first call creates the clients, and later contexts are ignored.
        if (instance == null) {
            instance = new MdgProxy(context);
        }
        return instance;
    }

    public static String getLocalId() {
        return activeClient.getDeviceId();
    }

    public static boolean hasRealClient() {
        return realClient != null;
    }

    public static boolean isControlConnected() {
        return controlState == ConnectionEvent.control_connected;
    }

    public static boolean isDemoMode() {
        return activeClient == demoClient;
    }

    public static boolean isSupported() {
        return true; // Supported on all platforms :-)
    }

    public static boolean activateDemoMode() {
        if (activeClient == demoClient) {
            return false;
        }
        Log.d("MdgProxy", "makeDemoActive: ");
        // Failures while disconnecting the current client are swallowed, so the switch to demo
        // always happens.
        try {
            MdgProxy.disconnect();
        } catch (Throwable t) {
            // Switch to demo mode even if disconnecting fails.
        }
        switchClient(demoClient);
        Analytics.trackEvent(SessionEvent.DEMO_STARTED.getDescription());
        return true;
    }

    public static boolean activateRealMode() {
        if (activeClient == realClient || realClient == null) {
            return false;
        }
        Log.d("MdgProxy", "makeRealMdgActive: ");
        // The demo transport is stopped, but the real one is not started here; connect() does
        // that.
        demoClient.stop();
        switchClient(realClient);
        Analytics.trackEvent(SessionEvent.DEMO_ENDED.getDescription());
        return true;
    }

    public static boolean pairWithOtp(String otp) {
        try {
            Log.d("MdgProxy", "Pairing with remote peer on :" + 0 + " using OTP");
            // True means only that no ClientException was thrown, not that pairing finished.
            activeClient.pairRemote(otp);
            return true;
        } catch (ClientException e) {
            Log.e("MdgProxy", e.getMessage(), e);
            return false;
        }
    }

    public static void removeListener(Transport.TransportListener listener) {
        listeners.remove(listener);
        activeClient.removeListener(listener);
    }

    private static void switchClient(Transport client) {
        // Only listeners added through this proxy are moved. A listener added directly to a
        // transport stays where it is.
        for (Transport.TransportListener listener : listeners) {
            activeClient.removeListener(listener);
            client.addListener(listener);
        }
        activeClient = client;
    }

    public static void setControlState(ConnectionEvent state) {
        controlState = state;
    }

    public static boolean bootstrapWifi(String address, int port) {
        try {
            Log.d("MdgProxy", "Performing wifi bootstrap with local peer on " + address + ":" + port);
            // The returned connection is discarded. The call passes a null peer id, the
            // "wifi-bootstrap" protocol and a timeout of 10.
            activeClient.placeLocalCall(null, "wifi-bootstrap", address, port, 10);
            return true;
        } catch (ClientException e) {
            Log.e("MdgProxy", "Caught exception when performing wifi bootstrap", e);
            return false;
        }
    }
}
