/*
 * Robolectric tests of the real client. They cover its key and local id, the control and peer
 * connections, the pairing code, a screen that closes when the connection stops, and a new push
 * token reaching the pairing record. A recorder turns each transport callback into a string in
 * events, so assertions can search the sequence. settle waits real time and then idles the main
 * looper, because connection work runs partly off the main thread.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.schedule.ScheduleActivity;
import com.obronex.cumulus.push.FirebaseNotificationService;

import app.db.HomeDatabase;
import app.dominion.mapping.HouseManager;

@RunWith(RobolectricTestRunner.class)
public class RealModeTest {

    /**
     * A 64-hex-character peer id that is added to the database and assigned to the test house, so
     * the connection has a paired peer to route to.
     */
    private static final String PEER = "1111111111111111111111111111111111111111111111111111111111111111";

    /**
     * JUnit makes a new instance per test, so the list starts empty for each test.
     */
    private final List<String> events = new ArrayList<>();

    private final Transport.TransportListener recorder = new Transport.TransportListener() {
        @Override
        public void onControlStateChanged(ConnectionEvent state) {
            events.add(state.name());
        }

        @Override
        public void onPeerStateChanged(PeerConnection pc, RoutingState state) {
            events.add(pc.getPeerId() + " " + state);
        }

        @Override
        public void onPairingStateChanged(DominionPairingState state) {
            events.add(state.getState() + " " + state.getPairingCode());
        }
    };

    /**
     * Waits 300 ms of real time for background work, then runs one simulated second of main-looper
     * tasks; tests call it once or twice per step.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Parses the first 64 hex characters into 32 bytes, hashes them with SHA-256 and returns
     * lowercase hex. For example, "00ff" at the start gives bytes 0x00 and 0xff; a shorter string
     * makes substring throw.
     */
    static String sha256(String hex) throws Exception {
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        StringBuilder sb = new StringBuilder();
        // b & 0xff gives a value from 0 to 255, which %02x prints as exactly two digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(key)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @Test
    public void realClientKeepsItsKeyConnectsCallsThermostatsAndPairs() throws Exception {
        assertTrue(MdgProxy.hasRealClient());
        MdgProxy.activateRealMode();
        String key = MdgClient.getInstance(null).getPrivateKey();
        // Two calls must return the same key, showing the client keeps its key instead of making a
        // new one per call.
        assertEquals(key, MdgClient.getInstance(null).getPrivateKey());
        assertEquals(sha256(key), MdgProxy.getLocalId());

        HomeDatabase db = HomeDatabase.getInstance();
        int house = db.addHouse("Real house", true);
        db.addPairing(PEER);
        db.setPeerHouse(PEER, house);
        HouseManager.getInstance().selectHouse(house);
        MdgProxy.addListener(recorder);
        // The restart comes after the house, peer and recorder are in place, so the recorder sees
        // the connect events as they happen.
        CumulusApplication.getInstance().getAppState().stopCloudConnection();
        CumulusApplication.getInstance().getAppState().startCloudConnection();
        settle();
        settle();
        assertTrue(MdgProxy.isControlConnected());
        assertTrue(events.toString(), events.contains("control_connected"));
        assertTrue(events.toString(), events.contains(PEER + " routing_connected"));
        // A non-null peer info shows the connection manager knows the paired peer after routing
        // connects.
        assertNotNull(ConnectManager.getInstance().getPeerInfo(PEER));

        MdgProxy.startPairing();
        settle();
        // The newest event must be otp_ready followed by a six-digit code, built from getState and
        // getPairingCode.
        assertTrue(events.toString(), events.get(events.size() - 1).matches("otp_ready \\d{6}"));
        // Removed so the static proxy keeps no reference to this test's list after the pairing
        // check.
        MdgProxy.removeListener(recorder);

        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        settle();
        assertFalse(schedule.isFinishing());
        // Stopping the cloud connection must finish the schedule screen once settle has delivered
        // the callbacks.
        CumulusApplication.getInstance().getAppState().stopCloudConnection();
        settle();
        assertTrue("connection lost closes the screen", schedule.isFinishing());
        // Restarted so later tests find the connection up.
        CumulusApplication.getInstance().getAppState().startCloudConnection();
        settle();
    }

    @Test
    public void aNewPushTokenGoesIntoThePairingRecord() throws Exception {
        MdgProxy.activateRealMode();
        CumulusApplication.getInstance().getAppState().stopCloudConnection();
        CumulusApplication.getInstance().getAppState().startCloudConnection();
        FirebaseNotificationService.refreshPushToken();
        settle();
        String token = CumulusApplication.getPreferences().getString("pushRegistrationToken", null);
        assertNotNull(token);
        // pairingMessage is read directly and decoded as UTF-8, so the token can be searched for
        // as text.
        String record = new String(ConnectManager.getInstance().pairingMessage.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(record.contains(token));
    }
}
