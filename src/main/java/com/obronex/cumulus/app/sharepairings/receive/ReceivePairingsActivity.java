/*
 * Runs a wizard on a receiving phone that pairs with a sharing partner by OTP and imports a shared
 * house. next and onBackPressed step through State: phone name, OTP, then pairing through MdgProxy
 * under a timeout. When a peer id arrives, the phone name and local id go out as JSON. The
 * partner's reply reaches onDataReceived, possibly split into chunks, and is reassembled, parsed
 * and stored as a new house with its rooms, which then becomes the selected house. state gates
 * every callback and survives recreation as its ordinal; the timeout runs on a main-thread handler
 * and is cancelled on pause and when going back.
 */
package com.obronex.cumulus.app.sharepairings.receive;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.smartapp.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obronex.cumulus.ui.BaseActivity;
import wizard.ErrorFragment;
import wizard.MessageFragment;
import pairing.OtpFragment;
import pairing.PairingCallbacks;
import app.firstuse.fragments.LoadingFragment;
import app.setup.phaseone.PhoneNameFragment;
import app.setup.phaseone.ActivityTransitions;
import app.client.MdgProxy;
import app.client.ConnectManager;

import app.dominion.mapping.Thermostat;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Room;

import app.db.HomeDatabase;
import app.db.HomeRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivePairingsActivity extends BaseActivity implements PairingCallbacks {

    private static final String TAG = "ReceivePairingsActivity";

    /**
     * Two minutes, in milliseconds, allowed from the start of pairing before the wizard fails.
     */
    private static final long sttOfferTimeout = 120000L;

    /**
     * Constant order matters: onResume uses compareTo to pick the pairing states from
     * AWAITING_PAIRING up to, but not including, WIZARD_COMPLETE, and the state is saved by
     * ordinal, so reordering or inserting constants changes both.
     */
    private enum State {
        INITIAL,
        ENTER_NAME,
        ENTER_OTP,
        AWAITING_PAIRING,
        PAIRING_COMPLETE,
        REMOTE_CALL_RECEIVED,
        CONNECTION_ESTABLISHED,
        SENT_PHONE_INFO,
        RECEIVED_HOUSE,
        WIZARD_COMPLETE,
        ERROR_STATE
    }
    private State state = State.INITIAL;

    /**
     * Phone's user visible name.
     */
    private String phoneName;

    /**
     * OTP to pair with the sharing partner
     */
    private String otp;

    /**
     * Byte count announced by the transmission in progress; it is 0 while buffer is null.
     */
    private int expectedLength = 0;
    /**
     * Non-null only while a framed, multi-chunk transmission is being collected.
     */
    private ByteArrayOutputStream buffer;
    /**
     * Matches names such as "Home (2)", capturing "Home" and 2, so a numbered name continues from
     * its own number.
     */
    private final Pattern duplicateNamePattern = Pattern.compile("(.*) \\(([0-9]+)\\)");

    //use handler, so it's possible to cancel timers
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The timeout has no effect once the wizard has completed.
            if (state != null && state != State.WIZARD_COMPLETE){
                Log.d(TAG, "Timeout!");
                state = State.ERROR_STATE;
                showError();
            }
        }
    };

    /**
     * Falls back to the name stored by onPhoneNameEntered. This may still return null if no name was
     * ever stored.
     */
    private String getPhoneName() {
        String ret = phoneName;
        if (ret == null) {
            SharedPreferences sp = CumulusApplication.getPreferences();
            ret = sp.getString("SetupClientPhoneName", null);
        }
        return ret;
    }

    private void sendPhoneInfo() {
        JSONObject data = new JSONObject();
        try {
            // If no phone name was ever stored, getPhoneName returns null and org.json's put
            // leaves the key out.
            data.put("phoneName", getPhoneName());
            data.put("phonePublicKey", MdgProxy.getLocalId());
            data.put("chunkedMessage", true);
            byte[] bytes = data.toString().getBytes(Charset.forName("UTF-8"));
            ConnectManager.getInstance().sendBytes(bytes, 0, bytes.length);
            Log.d(TAG, "Sent data to sharing partner: "+ data);
            // The state advances only after the bytes have been handed to ConnectManager.
            state = State.SENT_PHONE_INFO;
        } catch (JSONException e) {
            showError();
        }
    }

    private void showError() {
        // ERROR_STATE makes later pairing events and peer ids be ignored, and makes back close the
        // activity.
        state = State.ERROR_STATE;
        goBackTo(ErrorFragment.newInstance(
                R.string.share_house_send_error_generic_header,
                R.string.share_house_receive_error_generic,
                0,
                false
        ));
    }

    private void handleWrongOtp() {
        Log.d(TAG, "wrongOTP");
        state = State.ENTER_OTP;
        // Cancels the timeout so the user has unlimited time to retype; next from ENTER_OTP starts
        // pairing again with the new otp.
        handler.removeCallbacks(timeoutRunnable);
        goBackTo(new OtpFragment());
        Toast.makeText(this, R.string.share_house_receive_error_wrong_otp, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setOtp(String otp) {
        this.otp = otp;
    }

    @Override
    public void onPairingEvent(PairingEvent event) {
        Log.d(TAG, "Received event of type " + event.toString());
        // Terminal states return early, and OTP events are handled only while awaiting pairing;
        // every other state falls through to the connection-loss check below.
        switch (state) {
            case WIZARD_COMPLETE:
            case ERROR_STATE:
                return;
            case AWAITING_PAIRING:
                switch (event) {
                    case OTP_MISMATCH:
                        handleWrongOtp();
                        break;
                    case PAIRING_COMPLETE:
                        state = State.PAIRING_COMPLETE;
                        goBackTo(LoadingFragment.newInstance(R.string.share_house_receive_receiving_setup));
                        break;
                }
        }
        // A lost peer or SDG connection fails the wizard from any state that is not terminal.
        switch (event) {
            case LOST_PEER_CONNECTION:
            case LOST_SDG_CONNECTION:
                showError();
                break;
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        Log.d(TAG, "Receiving data ....");

        if (buffer == null) {
            Log.d(TAG, "Receiving first packet");
            //a transmission starts with four zero bytes followed by the data length
            boolean isTransmissionStart =
                    data.length >= 8 &&
                    data[0] == 0 &&
                            data[1] == 0 &&
                            data[2] == 0 &&
                            data[3] == 0;

            // A first packet without the four zero bytes is not framed; buffer stays null and the
            // packet alone is parsed as the whole JSON below.
            if (isTransmissionStart) {
                //next 4 bytes are data length (little endian)
                expectedLength = (0xFF & data[4]) | ((0xFF & data[5]) << 8) | ((0xFF & data[6]) << 16) | ((0xFF & data[7]) << 24);
                if (expectedLength < 0) {
                    Log.d(TAG, "Invalid data length: " + expectedLength);
                    expectedLength = 0;
                    showError();
                    return;
                }
                // Capacity is bounded by the bytes actually present, so a large announced length
                // does not allocate up front; the stream grows as chunks arrive.
                buffer = new ByteArrayOutputStream(Math.min(expectedLength, data.length - 8));
                buffer.write(data, 8, data.length - 8);
            }
        } else {
            buffer.write(data, 0, data.length);
        }

        // Any excess over the announced length discards the whole transmission.
        if (buffer != null && buffer.size() > expectedLength) {
            Log.d(TAG, "Received more data than announced");
            buffer = null;
            expectedLength = 0;
            showError();
            return;
        }

        // Parsing waits until the buffer holds exactly the announced length: with 10000 announced
        // and 1000 bytes received, it returns and waits for more chunks.
        boolean lengthOk = buffer == null || buffer.size() == expectedLength;
        if (lengthOk) {
            try {
                String str = new String(buffer != null ? buffer.toByteArray() : data, Charset.forName("UTF-8"));
                JSONObject root = new JSONObject(str);
                Log.d(TAG, "Received data: " + root.toString());

                String houseName = root.getString("houseName");
                boolean houseEditUsers = true;
                // houseEditUsers defaults to true when the sender omits it; houseName is required.
                if (root.has("houseEditUsers")) {
                    houseEditUsers = root.getBoolean("houseEditUsers");
                }

                HomeRepository repo = HomeDatabase.getRepository();
                Set<String> existingHouses = new HashSet<>();
                for (House h : repo.getHouses()) {
                    existingHouses.add(h.getNameText());
                }
                // With "Home" and "Home (1)" already present, an incoming "Home" tries "Home (1)",
                // then "Home (2)", which is used. An incoming "Home (1)" restarts from base "Home"
                // at index 1 and also ends at "Home (2)".
                if (existingHouses.contains(houseName)) {
                    Matcher m = duplicateNamePattern.matcher(houseName);
                    int idx = 1;
                    if (m.matches()) {
                        houseName = m.group(1);
                        idx = Integer.valueOf(m.group(2));
                    }

                    String newHouseName = houseName;
                    while (existingHouses.contains(newHouseName)) {
                        newHouseName = houseName + " (" + idx + ")";
                        ++idx;
                    }
                    houseName = newHouseName;
                }
                // The house is created first because each room below is linked to its id.
                int houseId = repo.addHouse(houseName, houseEditUsers);

                JSONArray rooms = root.getJSONArray("rooms");
                for (int i = 0; i < rooms.length(); ++i) {
                    JSONObject room = (JSONObject) rooms.get(i);

                    String peerId= room.getString("peerId");
                    String roomName = room.getString("roomName");
                    String zone = room.getString("zone");
                    int sortOrder = room.getInt("sortOrder");

                    // Each room first gets a device id from a new pairing for its peer, then is
                    // stored with its name, sort order and zone, and is assigned to the new house.
                    int deviceId = repo.addPairing(peerId);
                    Room r = new Thermostat(deviceId, peerId, roomName);
                    r.setSortOrder(sortOrder);
                    r.setZone(zone);
                    repo.updatePairing(r);
                    repo.setPeerHouse(peerId, houseId);
                }
                // The imported house becomes the selected one, so the main screen opens on it.
                HouseManager.getInstance().selectHouse(houseId);

                // After this the timeout does nothing, and next opens the main screen.
                state = State.WIZARD_COMPLETE;
                goBackTo(MessageFragment.newInstance(R.string.share_house_receive_setup_complete));
            } catch (JSONException e) {
                //encountered some garbage data, show an error
                Log.d(TAG, "Error parsing json", e);
                showError();
            } finally {
                // Runs on success and on parse failure alike, so the next packet is treated as the
                // start of a new transmission.
                buffer = null;
                expectedLength = 0;
            }
        }
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onPeerIdSet(String id) {
        Log.d(TAG, "setPeerId=" + id);
        // A peer id marks the connection as up, and phone info is sent straight away. A wizard
        // that ended in an error or completed ignores it.
        if (state == State.WIZARD_COMPLETE || state == State.ERROR_STATE) {
            return;
        }
        state = State.CONNECTION_ESTABLISHED;
        sendPhoneInfo();
    }

    @Override
    public void onPhoneNameEntered(String name) {
        // Persisted under the key that getPhoneName falls back to, so the name survives the
        // activity.
        CumulusApplication.getPreferences().edit().putString("SetupClientPhoneName", name).apply();
        phoneName = name;
    }

    @Override
    public void next() {
        Log.d(TAG, "Hit next, currently at: " + state);
        switch (state) {
            case INITIAL:
            case ENTER_NAME:
                // INITIAL and ENTER_NAME both lead to OTP entry, whether or not a name was
                // entered.
                state = State.ENTER_OTP;
                goBackTo(new OtpFragment());
                break;
            case ENTER_OTP:
                state = State.AWAITING_PAIRING;
                // The callback is registered before pairing starts, so events that arrive during
                // pairing reach this activity.
                ConnectManager.getInstance().setCallback(this);
                if (MdgProxy.pairWithOtp(otp)) {
                    // The timeout is started only when MdgProxy accepts the OTP pairing request.
                    handler.postDelayed(timeoutRunnable, sttOfferTimeout);
                    goBackTo(LoadingFragment.newInstance(R.string.share_house_receive_receiving_setup));
                } else {
                    showError();
                }
                break;
            case WIZARD_COMPLETE:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity instead of stacking another one on
                // top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ActivityTransitions.applyTransition(this);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "Hit back, currently at: " + state);
        // Any connection state goes back to OTP entry with the timeout cancelled; WIZARD_COMPLETE
        // is not listed, so back does nothing there.
        switch (state) {
            case INITIAL:
            case ENTER_NAME:
            case ERROR_STATE:
                finish();
                break;
            case REMOTE_CALL_RECEIVED:
            case CONNECTION_ESTABLISHED:
            case AWAITING_PAIRING:
            case PAIRING_COMPLETE:
            case RECEIVED_HOUSE:
            case SENT_PHONE_INFO:
                handler.removeCallbacks(timeoutRunnable);
                state = State.ENTER_OTP;
                goBackTo(new OtpFragment());
                break;
            case ENTER_OTP:
                state = State.ENTER_NAME;
                goBackTo(PhoneNameFragment.newInstance(getPhoneName()));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_reset);
        // The first fragment is shown only on a fresh start; a recreated activity takes back the
        // step it was on.
        if (savedInstanceState == null) {
            // On a fresh start, the previously stored phone name, if any, is offered for editing.
            state = State.ENTER_NAME;
            goBackTo(PhoneNameFragment.newInstance(getPhoneName()));
        } else {
            // Restores the saved ordinal, which relies on the State constant order being
            // unchanged.
            state = State.values()[savedInstanceState.getInt("ReceivePairingsActivity_state")];
        }

        findViewById(R.id.cardViewYoutube).setOnClickListener(youtubeClickListener);
        findViewById(R.id.cardViewWifiFaq).setOnClickListener(wifiFaqClickListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ReceivePairingsActivity_state", state.ordinal());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timeout cancelled in onPause starts again while pairing is under way.
        if (state.compareTo(State.AWAITING_PAIRING) >= 0 && state.compareTo(State.WIZARD_COMPLETE) < 0) {
            // The timer restarts at the full two minutes, not at the time that was left when it
            // was paused.
            handler.postDelayed(timeoutRunnable, sttOfferTimeout);
        }
    }

    @Override
    protected void onPause() {
        // Cancelled so the timeout cannot fire and show an error while the activity is in the
        // background.
        handler.removeCallbacks(timeoutRunnable);
        super.onPause();
    }
}
