/*
 * Runs the sender side of a house-sharing wizard. On each resume it checks that every thermostat
 * is connected and that none already holds 10 pairings, then either asks for user privileges or
 * starts pairing directly. Pairing callbacks move a private WizardState through showing the OTP,
 * completing the pairing and receiving the other phone's JSON details. With those details it
 * broadcasts an add-pairing message carrying the phone's public key and name. It then sends the
 * selected house and its rooms as JSON, optionally split into chunks. The state field decides how
 * next, back and late pairing events behave, and editUsers carries the privileges choice into the
 * sent house.
 */
package com.obronex.cumulus.app.sharepairings.send;

import android.os.Bundle;
import android.util.Log;

import app.client.ConnectManager;
import app.client.MdgProxy;
import app.client.MessageWriter;
import app.dominion.mapping.DeviceDataModel;
import app.dominion.mapping.DeviceSession;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.HomeImpl;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.PropertyId;
import app.dominion.mapping.Thermostat;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import app.firstuse.fragments.LoadingFragment;
import com.obronex.smartapp.R;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obronex.cumulus.ui.BaseActivity;
import wizard.ErrorFragment;
import wizard.MessageFragment;

import pairing.OtpFragment;
import sharing.UserPrivilegesFragment;
import sharing.WizardListener;

public class SendPairingsActivity extends BaseActivity implements WizardListener {
	private static final String TAG = "SendPairingsActivity";
	/**
	 * Starts at INITIAL; next, onBackPressed and onPairingEvent all branch on it, so each step
	 * must set it before the user or a callback can act again.
	 */
	private WizardState state = WizardState.INITIAL;
	/**
	 * Sent to the receiver as "houseEditUsers". It stays true unless the user changes it or
	 * onResume finds the selected house's users cannot be edited.
	 */
	private boolean editUsers=true;

	/**
	 * Writes two MDG properties into one message and broadcasts it: the public key decoded from
	 * hex, and the name as UTF-8 bytes. When any peer is disconnected it shows the
	 * unconnected-thermostats error and returns false, so onDataReceived does not go on to send
	 * the house.
	 */
	private boolean sendAddPairing(String name, String phonePublicKey) {
		ConnectManager connectManager = ConnectManager.getInstance();
		//If we have unconnected thermostats, we can not send the pairing information
		if( !connectManager.hasDisconnectedPeer() ) {
			MessageWriter messageWriter = new MessageWriter();
			byte[] publicKey = InstallationCode.hexToBytes(phonePublicKey);
			messageWriter.writeBytes(DominionDeviceType.MDG.code, PropertyId.MDG_ADD_PAIRING.code, publicKey);
			byte[] description = name.getBytes(Charset.forName("UTF-8"));
			messageWriter.writeBytes(DominionDeviceType.MDG.code, PropertyId.MDG_PAIRING_DESCRIPTION.code, description);
			connectManager.broadcast(messageWriter);
			return true;
		} else {
			state = WizardState.ERROR_STATE;
			showFragment(ErrorFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_unconnected_thermostats, 0, true));
			return false;
		}
	}

	/**
	 * Reports whether any thermostat of the selected HomeImpl house already has 10 or more
	 * pairings. The count is the first byte of the MDG pairing-count property read as unsigned, so
	 * a byte 0x0A gives 10 and ends the search with true. A thermostat with no session, no data or
	 * no such property counts as 0. Houses of other types, and houses with no thermostats, give
	 * false.
	 */
	private boolean hasFullThermostat() {
		House house = HouseManager.getInstance().getSelectedHouse();
		if (house instanceof HomeImpl && house != null) {
			for (Thermostat t : house.getThermostatsSorted()) {
				String peerId = t.getPeerId();
				DeviceSession deviceSession = ConnectManager.getInstance().getPeerInfo(peerId);
				if (deviceSession != null) {
					DeviceDataModel data = deviceSession.getData();
					if (data != null) {
						int count = 0;
						byte[] countValue = data.getValue(DominionDeviceType.MDG.code, PropertyId.MDG_PAIRING_COUNT.code);
						if (countValue != null) {
							count = countValue[0] & 0x00FF;
						}
						if (count >= 10) {
							Log.d(TAG, "Found a thermostat with 10 unique pairings already");
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Registers this activity as the connection manager's callback before asking MdgProxy to start
	 * pairing, so the manager's callbacks come here. It is also the restart path after errors,
	 * timeouts and back presses late in the flow.
	 */
	private void startPairing() {
		resetPairing();
		ConnectManager.getInstance().setCallback(this);
		showFragment(LoadingFragment.newInstance(R.string.share_house_send_getting_otp));
		MdgProxy.startPairing();
		state = WizardState.ENABLE_PAIRING;
	}

	/**
	 * Builds one JSON object, {houseName, houseEditUsers, rooms:[{roomName, peerId, zone,
	 * sortOrder}, ...]}, with rooms in sorted thermostat order, and sends its UTF-8 bytes. The
	 * state ends at WIZARD_COMPLETE, so the next press closes the activity; a JSON error shows the
	 * generic error instead.
	 */
	private void sendHouse(boolean doChunkedTransfer) {
		House house = HouseManager.getInstance().getSelectedHouse();
		/* handle currently only HomeImpl */
		if (!(house instanceof HomeImpl)) {
			throw new UnsupportedOperationException("Fix for DNA");
		}
		List<Thermostat> thermostatSorted = house.getThermostatsSorted();
		try {
			JSONArray array = new JSONArray();
			JSONObject houseObject = new JSONObject();
			houseObject.put("houseName", house.getNameText());
			houseObject.put("houseEditUsers", editUsers);
			for (Thermostat thermostat : thermostatSorted) {
				JSONObject thermostatObject = new JSONObject();
				thermostatObject.put("roomName", thermostat.getName());
				thermostatObject.put("peerId", thermostat.getPeerId());
				thermostatObject.put("zone", thermostat.getZone());
				thermostatObject.put("sortOrder", thermostat.getSortOrder());
				array.put(thermostatObject);
			}
			houseObject.put("rooms", array);
			sendData(houseObject.toString().getBytes(Charset.forName("UTF-8")), doChunkedTransfer);
			Log.d(TAG, "sent house: " + houseObject.toString());
			state = WizardState.SENT_HOUSE;
			showFragment(MessageFragment.newInstance(R.string.share_house_send_setup_complete));
			state = WizardState.WIZARD_COMPLETE;
		} catch (JSONException e) {
			showGenericError();
		}
	}

	private void resetPairing() {
	}

	/**
	 * In chunked mode the first packet holds an 8-byte header followed by up to 504 data bytes.
	 * Header bytes 0-3 stay zero and bytes 4-7 hold the total length, low byte first. The rest
	 * follows as raw slices of at most 512 bytes with no header. For 1200 bytes that is 8+504,
	 * then 512, then 184; for 100 bytes a single 108-byte packet goes out and the loop never runs.
	 */
	private void sendData(byte[] data, boolean doChunkedTransfer) {
		if (doChunkedTransfer) {
			int packetSizeMax = 512;
			int length = data.length;
			int headerLength = 8; //4 unused bytes, 4 bytes length
			byte[] sendBytes = new byte[packetSizeMax];
			// A length of 1200 (0x04B0) fills bytes 4-7 with B0 04 00 00.
			sendBytes[4] = (byte) (length & 0x000000FF);
			sendBytes[5] = (byte) ((length >> 8) & 0xFF);
			sendBytes[6] = (byte) ((length >> 16) & 0xFF);
			sendBytes[7] = (byte) ((length >> 24) & 0xFF);
			int firstPacketSize = packetSizeMax - headerLength;
			if (length < firstPacketSize) {
				firstPacketSize = length;
			}
			System.arraycopy(data, 0, sendBytes, headerLength, firstPacketSize);
			ConnectManager.getInstance().sendBytes(sendBytes, 0, firstPacketSize + headerLength);
			int alreadySend = firstPacketSize;
			while (alreadySend < length) {
				int thisRound = length - alreadySend;
				if (thisRound >= packetSizeMax) {
					thisRound = packetSizeMax;
				}
				ConnectManager.getInstance().sendBytes(data, alreadySend, thisRound);
				alreadySend += thisRound;
			}
		} else {
			ConnectManager.getInstance().sendBytes(data, 0, data.length);
		}
	}

	private void showGenericError() {
		state = WizardState.ERROR_STATE;
		showFragment(ErrorFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_generic, 0, true));
	}

	private void showUserPrivileges(){
		state = WizardState.USER_PRIVILEGES;
		showFragment(new UserPrivilegesFragment());
	}

	/**
	 * Passes the one-time password to OtpFragment under the "otp" key and moves to
	 * AWAITING_PAIRING, the only state in which onPairingEvent acts on completion or timeout.
	 */
	@Override
	public void setOtp(String otp) {
		Log.d(TAG, "setOtp");
		state = WizardState.AWAITING_PAIRING;
		OtpFragment otpFragment = new OtpFragment();

		Bundle arguments = new Bundle();
		arguments.putString("otp", otp);
		otpFragment.setArguments(arguments);

		showFragment(otpFragment);
	}

	@Override
	public void onPairingEvent(PairingEvent pairingEvent) {
		Log.d(TAG, "Received event of type " + pairingEvent.toString());
		// AWAITING_PAIRING handles completion and OTP timeout. The finished and failed states
		// return at once, and every other state, including AWAITING_PAIRING after its break, falls
		// through to the connection-loss check below.
		switch (state) {
			case AWAITING_PAIRING:
				switch (pairingEvent) {
					case PAIRING_COMPLETE:
						state = WizardState.PAIRING_COMPLETE;
						showFragment(LoadingFragment.newInstance(R.string.share_house_send_sending_setup));
						// The state passes through PAIRING_COMPLETE straight to PLACED_REMOTE_CALL
						// while the loading screen waits for the other phone's data.
						state = WizardState.PLACED_REMOTE_CALL;
						break;
					case OTP_TIMEOUT:
						state = WizardState.TIMEOUT;
						showFragment(ErrorFragment.newInstance(R.string.share_house_send_otp_header, R.string.share_house_send_otp_timeout, 0, true));
						break;
				}
				break;
			case WIZARD_COMPLETE:
			case ERROR_STATE:
			case TIMEOUT:
				//Wizard finished or error state, pairing events should be ignored.
				return;
		}

		//When a connection is lost, display the error screen..
		switch (pairingEvent) {
			case LOST_SDG_CONNECTION:
				showFragment(ErrorFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_sdg_connection, 0, false));
				break;
			case LOST_PEER_CONNECTION:
				showFragment(ErrorFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_peer_connection, 0, false));
				break;
			case LOST_THERMOSTAT_CONNECTION:
				showFragment(ErrorFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_unconnected_thermostats, 0, false));
				break;
		}
	}

	/**
	 * Expects UTF-8 JSON with required "phoneName" and "phonePublicKey" strings; if either is
	 * missing, a JSONException is raised and the generic error is shown. "chunkedMessage" is
	 * optional and defaults to false. The pairing is added first, and the house is sent only if
	 * that succeeded.
	 */
	@Override
	public void onDataReceived(byte[] data) {
		try {
			String jsonString = new String(data, Charset.forName("UTF-8"));
			Log.d(TAG, "Received data: " + jsonString);
			JSONObject tree = new JSONObject(jsonString);
			String phoneName = tree.getString("phoneName");
			String phonePublicKey = tree.getString("phonePublicKey");
			boolean chunkedMessage = false;
			if (tree.has("chunkedMessage")) {
				chunkedMessage = tree.getBoolean("chunkedMessage");
			}

			state = WizardState.PHONE_INFO_RECEIVED;
			if (sendAddPairing(phoneName, phonePublicKey)) {
				sendHouse(chunkedMessage);
			}
		} catch (JSONException e) {
			Log.d(TAG, "Illegal json", e);
			showGenericError();
		}
	}

	@Override
	public void goBack() {
		onBackPressed();
	}

	@Override
	public void setPeerId(String peerId) {
		Log.d(TAG, "setPeerId, peerId=" + peerId);
		// Only records that a connection exists; the peer id is logged but not stored.
		state = WizardState.CONNECTION_ESTABLISHED;
	}

	@Override
	public void next() {
		Log.d(TAG, "Hit next, currently at: " + state);
		switch (state) {
			case WIZARD_COMPLETE:
				finish();
				break;
			case ERROR_STATE:
			case TIMEOUT:
				startPairing();
				break;
		}
	}


	@Override
	public void onBackPressed() {
		Log.d(TAG, "Hit back, currently at: " + state);

		switch (state) {
			case USER_PRIVILEGES:
			case INITIAL:
				finish();
				break;
			case ERROR_STATE:
			case TIMEOUT:
				finish();
				break;
			case ENABLE_PAIRING:
			case AWAITING_PAIRING:
				// Back during OTP setup returns to the privileges screen if the house's users can be edited.
				// Otherwise there is no earlier screen, so the activity closes.
				if (HouseManager.getInstance().getSelectedHouse().canEditUsers()){
					showUserPrivileges();
				}else{
					finish();
				}
				break;
			// Once pairing has completed, back restarts pairing from the beginning rather than
			// stepping to an earlier screen.
			case PAIRING_COMPLETE:
			case PLACED_REMOTE_CALL:
			case CONNECTION_ESTABLISHED:
			case PHONE_INFO_RECEIVED:
			case SENT_HOUSE:
				startPairing();
				break;
			default:
				startPairing();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_factory_reset);
		findViewById(R.id.cardViewYoutube).setOnClickListener(youtubeClickListener);
		findViewById(R.id.cardViewWifiFaq).setOnClickListener(wifiFaqClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ConnectManager connectManager = ConnectManager.getInstance();
		if (connectManager.hasDisconnectedPeer()) {
			//If we have unconnected thermostats, we can not send the pairing information
			Log.d(TAG, "Can't share house, there's unconnected thermostats");
			state = WizardState.ERROR_STATE;
			showFragment(ErrorFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_unconnected_thermostats, 0, false));
		} else if (hasFullThermostat()) {
			Log.d(TAG, "Can't share house, one or more thermostats are full");
			state = WizardState.ERROR_STATE;
			showFragment(ErrorFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_send_error_pairing_table_full, 0, false));
		} else if (HouseManager.getInstance().getSelectedHouse().canEditUsers()){
			showUserPrivileges();
		} else {
			// With the house's users not editable, the privileges step is skipped and the receiver gets
			// "houseEditUsers" false.
			editUsers=false;
			startPairing();
		}
	}


	@Override
	public void setEditUsers(boolean editUsers) {
		this.editUsers=editUsers;
		startPairing();
	}

	/**
	 * TIMEOUT and ERROR_STATE are the states from which next restarts pairing and back closes the
	 * activity.
	 */
	private enum WizardState {
		INITIAL,
		USER_PRIVILEGES,
		ENABLE_PAIRING,
		AWAITING_PAIRING,
		PAIRING_COMPLETE,
		PLACED_REMOTE_CALL,
		CONNECTION_ESTABLISHED,
		PHONE_INFO_RECEIVED,
		HOUSE_UPDATED,
		SENT_HOUSE,
		WIZARD_COMPLETE,
		TIMEOUT,
		ERROR_STATE,
	}

}
