/*
 * Drives the thermostat's first-time setup as a state machine. setupState chooses a screen in
 * showCurrentStep, and next and goBack move between states, mostly by stepping the SetupState
 * ordinal. Fragment callbacks and WifiSetupManager events feed user input and connection results
 * back into the state. Over a local link through the WifiSetupManager singleton, either technician
 * settings (saveTechnicianSettings) or user settings (saveUserSettings) go to the device in one
 * MessageWriter; after a user save the link is dropped and cloudStateChecker polls until the same
 * peer is reachable through the cloud or a timeout picks an error screen. Every screen change goes
 * through showFragment, animated by the direction field, and onSaveInstanceState, onCreate,
 * onPause and onResume keep the flow position and background work consistent across recreation.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.firstuse.InstallationCode.ControlMode;
import com.obronex.cumulus.app.firstuse.InstallationCode.FlooringType;
import com.obronex.cumulus.app.firstuse.InstallationCode.RoomType;
import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.cumulus.app.firstuse.InstallationCode.SensorType;
import com.obronex.cumulus.app.firstuse.InstallationCode.Timer;
import com.obronex.cumulus.app.firstuse.WifiSetupManager;
import com.obronex.smartapp.R;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.client.ConnectManager;
import app.client.MdgProxy;
import app.client.MessageWriter;
import app.db.HomeDatabase;
import app.dominion.mapping.Constants;
import app.dominion.mapping.DeviceDataModel;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.PropertyId;
import app.firstuse.fragments.LoadingFragment;
import app.firstuse.fragments.UserConfiguredStartFragment;
import app.firstuse.fragments.UserSetupStartFragment;
import info.DeviceInfoFormatter;
import app.melreto.ui.ContinueOrRestartFragment;
import app.melreto.ui.NewOrReplaceFragment;
import app.melreto.ui.SettingSelectionListener.SettingType;
import app.melreto.ui.SettingsHelper;
import app.melreto.ui.SettingsListFragment;
import app.melreto.ui.SettingsOverviewFragment;
import app.melreto.ui.TechnicianEnterHexFragment;
import app.melreto.ui.TechnicianWarningFragment;
import monitoring.ResumeTracker;
import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.setup.phaseone.ActivityTransitions;
import app.setup.phaseone.CloudConnectC1Fragment;
import app.setup.phaseone.CloudConnectFailedFragment;
import app.setup.phaseone.ConnectionErrorFragment;
import app.setup.phaseone.ConnectionFailedFragment;
import app.setup.phaseone.DialogHelper;
import app.setup.phaseone.GuideFragment;
import app.setup.phaseone.HouseNameFragment;
import app.setup.phaseone.HouseSelectFragment;
import app.setup.phaseone.InvalidHexaFragment;
import app.setup.phaseone.ManualConnectionFragment;
import app.setup.phaseone.ManualSsidFragment;
import app.setup.phaseone.PhoneNameFragment;
import app.setup.phaseone.RemovePairingFragment;
import app.setup.phaseone.RoomNameFragment;
import app.setup.phaseone.SetupCompleteFragment;
import app.setup.phaseone.WifiNetworkFragment;
import app.setup.phaseone.WifiPasswordFragment;
import tracking.ActivityTracker;
import app.wifi.AppUtils;

/**
 * The SetupActivity handles initial setup of the thermostat:
 * <ul>
 * <li>Connect locally to the thermostat</li>
 * <li>Configure WiFi, names and technician settings</li>
 * <li>Wait for the thermostat to reach the cloud</li>
 * </ul>
 */
public class SetupActivity extends FragmentActivity implements
        NavigationListener,
        ErrorListener,
        SetupStepListener,
        SetupListener,
        WifiSetupManager.SetupListener {

    /**
     * Shared starting values for the technician settings. onScanComplete and onStepAction put
     * settings back to this same instance, while onCreate replaces it with a copy restored from
     * the saved array.
     */
    public static final SelectedSetupValues defaultSettings = new SelectedSetupValues(
            Timer.ON,
            FlooringType.TILES,
            RoomType.BATHROOM,
            SensorType.DEVI_15K,
            ControlMode.ROOM_AND_FLOOR,
            100);
    /**
     * Phase of cloudStateChecker: 0 means its next run starts the cloud wait (drops the local
     * link, starts the cloud connection), 1 means it is polling for the peer. It is saved with the
     * instance state so onResume can tell whether an interrupted cloud wait must be restarted.
     */
    private int userStep = 0;
    /**
     * Tag of the LoadingFragment committed last, or null when the last committed fragment was
     * something else; showFragment uses it to let that loading screen finish before it is
     * replaced.
     */
    private String pendingFragmentTag = null;
    /**
     * Local peer address captured by saveUserSettings; cloudStateChecker later asks ConnectManager
     * whether this same id is connected.
     */
    private String peerId;
    private String wifiPassword;
    /**
     * Null means no house chosen yet. onCreate maps a restored -1 back to null, so -1 cannot
     * round-trip as a real house id.
     */
    private Integer houseId;
    private String roomName;
    private String houseName;
    /**
     * Raw SSID bytes from onSsidReceived or copied from the device; they are sent to the device
     * unchanged and only decoded as UTF-8 for display in getWifiSsid.
     */
    private byte[] wifiSsid;
    private String phoneName;
    private String hexaCode;
    private SelectedSetupValues settings = defaultSettings;

    /**
     * Set when the manager reports MANUAL_WIFI_NEEDED and cleared at the start of every
     * showCurrentStep; onResume uses it to resume the connection attempt instead of stepping back
     * to the guide screen.
     */
    private boolean manualConnect;

    /**
     * Password together with the SSID it was typed for. Unlike wifiPassword and wifiSsid these two
     * survive onScanComplete, so getWifiPassword can offer the password again when the same
     * network is chosen later in the same activity.
     */
    private String pendingPassword;
    private byte[] lastWifiSsid;

    /**
     * Animation for the next fragment replacement; callers set it before showFragment, and
     * replaceFragment resets it to NONE after each commit.
     */
    private Direction direction = Direction.NONE;

    private void showManualConnect() {
        showFragment(new ManualConnectionFragment());
    }

    private enum Direction {BACKWARDS, NONE, FORWARD}

    /**
     * Shows one page of the six-step technician settings list; the last argument is whether the
     * connected device reports the SYSTEM_INFO_BREAKOUT flag.
     */
    private void showTechnicianSettingStep(SettingType type) {
        showFragment(SettingsListFragment.newInstance(
                settings,
                type,
                false,
                WifiSetupManager.getInstance().hasFlag(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_INFO_BREAKOUT.id)));
    }

    /**
     * CLEAR_TOP brings an existing MainActivity in the task to the top instead of stacking another
     * one, and finish removes setup from the back stack.
     */
    private void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ActivityTransitions.applyTransition(this);
        finish();
    }

    private boolean isConfigured() {
        return false;
    }

    /**
     * Called from saveUserSettings right after the message is sent and before cloudStateChecker
     * drops the local link. It stores the pairing under the current peer address with the
     * normalized zone name, then makes that house the selected one.
     */
    private void saveSystemSettings(String zoneName) {
        final HouseManager houseManager = HouseManager.getInstance();
        houseManager.savePairing(WifiSetupManager.getInstance().getPeerAddress(), roomName, houseId, zoneName);
        houseManager.selectHouse(houseId);
    }

    /**
     * Public listeners bound to the help cards in onCreate; each opens its string-resource link
     * with an ACTION_VIEW intent through openUri.
     */
    public final View.OnClickListener youtubeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUri(Uri.parse(getString(R.string.youtube_url)));
        }
    };

    public final View.OnClickListener faqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUri(Uri.parse(getString(R.string.faq_url)));
        }
    };

    /**
     * Overlay video views looked up in onCreate; playVideo shows and starts them, and the close
     * button stops and hides them.
     */
    private VideoView videoView;
    private ViewGroup videoContainer;

    /**
     * Every screen or wait phase of the flow. Order matters: next, goBack and onResume move by
     * adding to or subtracting from the ordinal, and onSaveInstanceState stores the ordinal.
     * Inserting or moving a constant therefore changes those neighbours and the meaning of saved
     * states.
     */
    private enum SetupState {
        NEW_OR_REPLACE,
        NEW_ACTIVATE,
        NEW_CONNECTING,
        TECHNICIAN_WARNING,
        TECHNICIAN_NEW_SETTING_1, // Control mode
        TECHNICIAN_NEW_SETTING_2, // Sensor type
        TECHNICIAN_NEW_SETTING_3, // Floor
        TECHNICIAN_NEW_SETTING_4, // Room
        TECHNICIAN_NEW_SETTING_5, // Output
        TECHNICIAN_NEW_SETTING_6, // Timer
        TECHNICIAN_NEW_SETTINGS,
        TECHNICIAN_NEW_RECONNECT,
        TECHNICIAN_NEW_SAVING,

        TECHNICIAN_EXISTING_HEXA,
        TECHNICIAN_EXISTING_ACTIVATE,
        TECHNICIAN_EXISTING_CONNECTING,
        TECHNICIAN_EXISTING_SETTINGS,
        TECHNICIAN_EXISTING_RECONNECT,
        TECHNICIAN_EXISTING_SAVING,

        TECHNICIAN_SUCCESS,
        TECHNICIAN_PROCEED,

        USER_INITIAL_MESSAGE,
        USER_PAIRINGS_FULL,
        USER_HOUSE_NAME,
        USER_THERMO_NAME,
        USER_PHONE_NAME,
        USER_WIFI_SSID,
        USER_WIFI_PASSWORD,
        USER_REACTIVATE,
        USER_SAVING,
        USER_SUCCESS,

        USER_CONFIGURED_INITIAL_MESSAGE,
        USER_CONFIGURED_PAIRINGS_FULL,
        USER_CONFIGURED_PHONE_NAME,
        USER_CONFIGURED_OVERVIEW,
        USER_CONFIGURED_REACTIVATE,
        USER_CONFIGURED_SAVING,

        CLOUD_CONNECT_FAILED,
        CLOUD_CONNECT_C1,
        RETRY_GUIDE,
        RETRY_CONNECTING,
        RETRY_SSID,
        RETRY_PASSWORD,
        RETRY_REACTIVATE,
        RETRY_SAVING,

        CLOUD_CONNECT_FAILED_NO_MDG,
        CLOUD_CONNECT_C2,
        CLOUD_CONNECT_C3,
        CLOUD_CONNECT_OTHER,
        ADD_HOUSE,
        USER_MANUAL_SSID,
        RETRY_MANUAL_SSID,
        HEXA_CODE_ILLEGAL
    }

    /**
     * Current step; onCreate always assigns it, from the saved ordinal or from the first screen.
     */
    private SetupState setupState;
    /**
     * Main-looper handler for the delayed steps: cloud polling, technician success and the pairing
     * re-check. onPause removes only cloudStateChecker from it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while this activity has started the app-wide cloud connection, so it is stopped once,
     * on timeout or in onPause, and is not started twice.
     */
    private boolean cloudConnecting = false;
    /**
     * Set by saveUserSettings and cleared when the cloud wait ends. While it is set, a
     * CONNECTION_FAILED event in a user-saving state does not show the connection-failed screen,
     * since cloudStateChecker drops the local link itself.
     */
    private boolean cloudSaving;

    /**
     * Cloud wait after a user save, run on handler. It stops as soon as the state leaves the three
     * user-saving states, which is how a back press (for example USER_SAVING to USER_REACTIVATE)
     * or success ends the loop.
     */
    private final Runnable cloudStateChecker = new Runnable() {

        // Start time of the wait, taken from elapsedRealtime so wall-clock changes do not shorten
        // or extend the timeout.
        private long lastCheckTime;

        @Override
        public void run() {
            if (setupState != SetupState.USER_SAVING &&
                    setupState != SetupState.USER_CONFIGURED_SAVING &&
                    setupState != SetupState.RETRY_SAVING) {
                return;
            }

            switch (userStep) {
                case 0: // Poll the cloud every 5 seconds for up to 60 seconds.
                    lastCheckTime = SystemClock.elapsedRealtime();
                    // The local link is closed first, so success can only be judged by the peer
                    // appearing through the cloud.
                    WifiSetupManager.getInstance().disconnect();
                    // Guarded so a restart of the wait from onResume or a retry does not start a
                    // second cloud connection.
                    if (!cloudConnecting) {
                        CumulusApplication.getInstance().getAppState().startCloudConnection();
                        cloudConnecting = true;
                    }
                    userStep = 1;
                    showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_connecting_to_cloud));
                    // Example: the wait starts at T and checks run about every 5 s; the first
                    // check after T + 60000 ms that still finds no peer ends the wait, so roughly
                    // twelve checks happen before a timeout.
                    handler.postDelayed(this, 5000);
                    break;
                case 1:
                    // peerId was captured in saveUserSettings before the local link
                    // was dropped. Success means that same peer is now reachable through MdgProxy.
                    if (ConnectManager.getInstance().isPeerConnected(peerId)) {
                        // Success shows the finish screen; cloudSaving is cleared afterwards so
                        // CONNECTION_FAILED handling returns to normal.
                        setupState = SetupState.USER_SUCCESS;
                        direction = Direction.FORWARD;
                        showCurrentStep();
                        cloudSaving = false;
                    } else if (lastCheckTime + 60000 < SystemClock.elapsedRealtime()) {
                        // At timeout the screen depends on MdgProxy's control connection:
                        // CLOUD_CONNECT_FAILED while it is connected, CLOUD_CONNECT_FAILED_NO_MDG
                        // when it is not.
                        if (MdgProxy.isControlConnected()) {
                            setupState = SetupState.CLOUD_CONNECT_FAILED;
                        } else {
                            setupState = SetupState.CLOUD_CONNECT_FAILED_NO_MDG;
                        }
                        direction = Direction.FORWARD;
                        showCurrentStep();
                        cloudSaving = false;
                        // Stops the cloud connection this activity started, so a retry through
                        // onErrorAction starts a fresh one in step 0.
                        if (cloudConnecting) {
                            CumulusApplication.getInstance().getAppState().stopCloudConnection();
                            cloudConnecting = false;
                        }
                    } else {
                        handler.postDelayed(this, 5000);
                    }
                    break;
                // Any other userStep value only reschedules the check.
                default:
                    handler.postDelayed(this, 5000);
                    break;
            }
        }
    };

    /**
     * Shown on CONFIRMATION_REQUIRED: a single-page guide with the right-hand button hidden
     * through BackPressHandler.KEY_RIGHT_VISIBLE.
     */
    public void showConfirmConnection() {
        // Show pictures & texts
        GuideFragment guide = new GuideFragment();
        Bundle args = new Bundle();
        args.putIntArray("HelpTexts", new int[]{R.string.setup_confirm_connection});
        args.putIntArray("HelpImages", new int[]{3});
        args.putBoolean(BackPressHandler.KEY_RIGHT_VISIBLE, false);
        guide.setArguments(args);
        showFragment(guide);
    }

    /**
     * Asks the device to drop one pairing slot, identified by the hex ref that
     * RemovePairingFragment was given, then re-checks the pairing table 5 s later.
     */
    @Override
    public void onRemovePairing(String pairingId) {
        direction = Direction.FORWARD;
        showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_full_saving));

        MessageWriter msgw = new MessageWriter();
        // Encoded with InstallationCode.hexToBytes, the same encoding used for this client's own
        // ref in saveUserSettings.
        byte[] pairingRef = InstallationCode.hexToBytes(pairingId);

        msgw.writeBytes(Constants.INSTANCE.pairingDevice, Constants.INSTANCE.removePairingProperty, pairingRef);
        WifiSetupManager.getInstance().sendMessage(msgw);

        // After 5 s, if the user is still on a pairings-full state, showCurrentStep re-reads the
        // table and either lists the slots again or moves on. The state check keeps a back press
        // made during the wait from being overridden.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (setupState == SetupState.USER_PAIRINGS_FULL
                        || setupState == SetupState.USER_CONFIGURED_PAIRINGS_FULL) {
                    direction = Direction.FORWARD;
                    showCurrentStep();
                }
            }
        }, 5000);
    }

    @Override
    public int submitHouseName(String houseName) {
        if (isConfigured()) {
            this.houseName = houseName;
            return -1;
        }
        final int houseId = HouseManager.getInstance().addHouse(houseName);
        this.houseId = houseId;
        return houseId;
    }

    @Override
    public void goBack() {
        Log.d("SetupActivity", "Previous from step: " + setupState);

        switch (setupState) {
            case TECHNICIAN_EXISTING_HEXA:
                setupState = SetupState.NEW_OR_REPLACE;
                break;

            // Ordinal 16 minus 2 is TECHNICIAN_EXISTING_ACTIVATE, skipping the connecting state;
            // the link is closed so activating starts a new connection.
            case TECHNICIAN_EXISTING_SETTINGS:
                WifiSetupManager.getInstance().disconnect();
                setupState = SetupState.values()[setupState.ordinal() - 2];
                break;

            // Example: USER_PHONE_NAME (25) minus 1 gives USER_THERMO_NAME (24).
            case USER_PHONE_NAME:
                if (isConfigured()) {
                    setupState = SetupState.USER_HOUSE_NAME;
                } else {
                    setupState = SetupState.values()[setupState.ordinal() - 1];
                }
                break;

            // Skip over communicating etc.
            case NEW_CONNECTING:
            case TECHNICIAN_NEW_SAVING:
            case TECHNICIAN_EXISTING_CONNECTING:
            case TECHNICIAN_EXISTING_SAVING:
            case USER_SAVING:
            case USER_CONFIGURED_SAVING:
            case RETRY_CONNECTING:
            case RETRY_SAVING:
                // A connection still being attempted is cancelled, while an established link stays
                // open for a later save. Each wait state then goes back one ordinal, e.g.
                // USER_SAVING (29) to USER_REACTIVATE (28) or TECHNICIAN_NEW_SAVING (12) to
                // TECHNICIAN_NEW_RECONNECT (11).
                if (WifiSetupManager.getInstance().isActive() && !WifiSetupManager.getInstance().isConnected()) {
                    Log.d("SetupActivity", "Stopping connect - user is going back");
                    WifiSetupManager.getInstance().disconnect();
                }
                setupState = SetupState.values()[setupState.ordinal() - 1];
                break;

            // The first screen leaves setup: to the main screen when the database already holds
            // pairings, otherwise back to first use.
            case NEW_OR_REPLACE:
                openMainOrFirstUse();
                return;

            case HEXA_CODE_ILLEGAL:
                WifiSetupManager.getInstance().disconnect();
                setupState = SetupState.TECHNICIAN_EXISTING_HEXA;
                break;

            // Back is ignored on the cloud-failure and success screens; by then the settings have
            // already been sent to the device.
            case CLOUD_CONNECT_FAILED_NO_MDG:
            case CLOUD_CONNECT_FAILED:
            case USER_SUCCESS:
            case TECHNICIAN_SUCCESS:
                Log.d("SetupActivity", "Ignoring previous since it is not allowed at this point");
                return;

            // The three error detail screens all return to CLOUD_CONNECT_FAILED.
            case CLOUD_CONNECT_C2:
            case CLOUD_CONNECT_C3:
            case CLOUD_CONNECT_OTHER:
                setupState = SetupState.CLOUD_CONNECT_FAILED;
                break;

            case USER_HOUSE_NAME:
                setupState = SetupState.USER_INITIAL_MESSAGE;
                break;

            // An added house returns to the house list, or to the start message when HouseManager
            // holds no houses yet.
            case ADD_HOUSE:
                final HouseManager houseManager = HouseManager.getInstance();
                if (houseManager.getHouses().isEmpty()) {
                    setupState = SetupState.USER_INITIAL_MESSAGE;
                } else {
                    setupState = SetupState.USER_HOUSE_NAME;
                }
                break;

            case USER_MANUAL_SSID:
                setupState = SetupState.USER_WIFI_SSID;
                break;

            case RETRY_MANUAL_SSID:
                setupState = SetupState.RETRY_SSID;
                break;

            case NEW_ACTIVATE:
                if (isConfigured()) {
                    openMainOrFirstUse();
                    return;
                }
                setupState = SetupState.NEW_OR_REPLACE;
                break;

            // These start screens follow a finished connection, so going back closes the local
            // link and shows the activation guide again.
            case TECHNICIAN_WARNING:
            case USER_INITIAL_MESSAGE:
            case USER_CONFIGURED_INITIAL_MESSAGE:
                WifiSetupManager.getInstance().disconnect();
                setupState = SetupState.NEW_ACTIVATE;
                break;

            case USER_CONFIGURED_PHONE_NAME:
                setupState = SetupState.USER_CONFIGURED_INITIAL_MESSAGE;
                break;

            // Example: TECHNICIAN_NEW_SETTING_1 (4) goes back to TECHNICIAN_WARNING (3), and
            // RETRY_GUIDE (39) to CLOUD_CONNECT_C1 (38).
            default:
                setupState = SetupState.values()[setupState.ordinal() - 1];
                break;
        }
        direction = Direction.BACKWARDS;

        showCurrentStep();
    }

    /**
     * Picks the exit by whether the database holds any pairings; finish keeps setup off the back
     * stack either way.
     */
    private void openMainOrFirstUse() {
        Intent intent;
        if (HomeDatabase.getInstance().hasPairings()) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, FirstUseActivity.class);
        }
        startActivity(intent);
        ActivityTransitions.applyTransition(this);
        finish();
    }

    @Override
    public void onPhoneNameEntered(String name) {
        CumulusApplication.getPreferences()
                .edit()
                .putString("SetupClientPhoneName", name)
                .apply();
        phoneName = name;
    }

    @Override
    public void onHexCodeEntered(String hexa, SelectedSetupValues values) {
        hexaCode = hexa;
        settings = values;
    }

    /**
     * Starts a fresh device flow by clearing per-device input. pendingPassword, lastWifiSsid,
     * peerId and userStep are kept.
     */
    @Override
    public void onScanComplete() {
        setupState = isConfigured() ? SetupState.NEW_ACTIVATE : SetupState.NEW_OR_REPLACE;
        // The manager is asked to reset before the first screen is shown again without animation.
        WifiSetupManager.getInstance().requestReset();
        roomName = null;
        houseId = null;
        houseName = null;
        wifiSsid = null;
        wifiPassword = null;
        phoneName = null;
        settings = defaultSettings;
        hexaCode = null;
        direction = Direction.NONE;
        showCurrentStep();
    }

    /**
     * Falls back to the name stored in preferences by onPhoneNameEntered, so the name from an earlier
     * setup is offered again.
     */
    private String getPhoneName() {
        if (phoneName == null) {
            return CumulusApplication.getPreferences()
                    .getString("SetupClientPhoneName", null);
        }
        return phoneName;
    }

    /**
     * An empty entered name counts as none, so the device's current room name is offered instead.
     */
    private String getRoomName() {
        final WifiSetupManager mgr = WifiSetupManager.getInstance();
        if (roomName == null || roomName.isEmpty()) {
            return mgr.getString(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_ROOM_NAME.id);
        }
        return roomName;
    }

    /**
     * Lookup order: the password typed in this run, then pendingPassword if it was typed for the
     * same SSID bytes, then the key the device reports. Arrays.equals is false while wifiSsid is
     * null, as it is right after onScanComplete, so the remembered password is offered only once
     * wifiSsid is set again.
     */
    private String getWifiPassword() {
        if (wifiPassword != null) {
            return wifiPassword;
        }
        if (lastWifiSsid != null) {
            if (Arrays.equals(lastWifiSsid, wifiSsid)) {
                if (pendingPassword != null && !pendingPassword.isEmpty()) {
                    return pendingPassword;
                }
            }
        }
        final WifiSetupManager mgr = WifiSetupManager.getInstance();
        return mgr.getString(Constants.INSTANCE.wifiDevice, Constants.INSTANCE.wifiKeyProperty);
    }

    /**
     * Prefers the SSID chosen in this run and falls back to the one the device reports; returns
     * null when neither has any bytes.
     */
    private String getWifiSsid() {
        final WifiSetupManager mgr = WifiSetupManager.getInstance();
        byte[] ssid = wifiSsid;
        if (ssid == null || ssid.length == 0) {
            ssid = mgr.getPayload(Constants.INSTANCE.wifiDevice, Constants.INSTANCE.wifiSsidProperty);
        }

        if (ssid == null || ssid.length == 0) {
            return null;
        }
        return new String(ssid, Charset.forName("UTF-8"));
    }

    /**
     * Used by onResume after a manual WiFi step: resumes the manager if it now has a device,
     * otherwise shows the manual connection instructions again.
     */
    private void startConnectionOrManual() {
        WifiSetupManager mgr = WifiSetupManager.getInstance();
        if (mgr.hasAvailableDevice()) {
            mgr.resume();
            showConnecting();
        } else {
            showManualConnect();
        }
    }

    /**
     * Null writes nothing. String.getBytes turns each character outside ASCII into '?'.
     */
    private void putWifiKey(MessageWriter msgw, String value) {
        if (value != null) {
            // ASCII here, unlike the UTF-8 used for the names; the SSID bytes are sent as
            // received.
            final byte[] ascii = value.getBytes(Charset.forName("ASCII"));

            final Constants constants = Constants.INSTANCE;

            msgw.writeBytes(constants.wifiDevice, constants.wifiKeyProperty, ascii);
        }
    }

    private void showCommunicating() {
        showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_communicating));
    }

    private void showConnecting() {
        showFragment(LoadingFragment.newInstance(R.string.setup_themostat_connecting));
    }

    /**
     * Commits the fragment immediately with the animation for the current direction and records
     * whether a loading screen is now showing.
     */
    private void replaceFragment(Fragment fragment) {
        if (fragment instanceof LoadingFragment) {
            // When pendingFragmentTag is not null, showFragment will wait 200ms before
            // putting down a new fragment.
            // Use toString to get a unique name for the transaction.
            pendingFragmentTag = fragment.toString();
        } else {
            pendingFragmentTag = null;
        }

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The slide pairs mirror each other, so forward and back moves animate in opposite
        // directions.
        switch (direction) {
            case BACKWARDS:
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case FORWARD:
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case NONE:
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                break;
        }

        // The tag is the same toString value stored in pendingFragmentTag, which lets showFragment
        // find this exact instance.
        transaction.replace(R.id.container, fragment, fragment.toString());
        transaction.commit();
        // Reset so a later replacement made without setting a direction is not animated.
        direction = Direction.NONE;
    }

    /**
     * Entry point for every screen change. After a loading screen, finishProgress is called on it
     * and the swap waits 200 ms; direction is read only when the swap happens, so a value set
     * during that window applies.
     */
    private void showFragment(final Fragment fragment) {
        if (pendingFragmentTag != null) {
            final Fragment pendingFragment = getSupportFragmentManager().findFragmentByTag(pendingFragmentTag);
            if (pendingFragment instanceof LoadingFragment) {
                ((LoadingFragment) pendingFragment).finishProgress();
            }
            // The delay applies whenever the last committed fragment was a loading screen, even if
            // findFragmentByTag no longer finds it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    replaceFragment(fragment);
                }
            }, 200);
        } else {
            replaceFragment(fragment);
        }
    }

    @Override
    public void setSettings(SelectedSetupValues values) {
        settings = values;
    }

    @Override
    public void onSetupAction(SetupListener.SetupAction action) {
        if (action == SetupListener.SetupAction.ADD_HOUSE) {
            setupState = SetupState.ADD_HOUSE;
        } else {
            setupState = setupState == SetupState.RETRY_SSID ? SetupState.RETRY_MANUAL_SSID : SetupState.USER_MANUAL_SSID;
        }
        direction = Direction.FORWARD;
        showCurrentStep();
    }

    /**
     * Shows the screen for setupState and starts any work it needs. A saving state sends settings
     * when the manager is connected; otherwise it starts a new scan, whose CONNECTION_ESTABLISHED
     * event then sends them.
     */
    private void showCurrentStep() {
        // Cleared on each step so that only a MANUAL_WIFI_NEEDED received in the current step
        // affects onResume.
        manualConnect = false;
        Log.d("SetupActivity", "Setup for step: " + setupState);
        WifiSetupManager mgr = WifiSetupManager.getInstance();

        switch (setupState) {
            case NEW_CONNECTING: {
                retryConnect();
                break;
            }

            case TECHNICIAN_NEW_SAVING:
                if (mgr.isConnected()) {
                    saveTechnicianSettings();
                } else {
                    retryConnect();
                }
                break;

            case TECHNICIAN_EXISTING_CONNECTING: {
                retryConnect();
                break;
            }

            case TECHNICIAN_EXISTING_SAVING: {
                if (mgr.isConnected()) {
                    saveTechnicianSettings();
                } else {
                    retryConnect();
                }
                break;
            }

            case USER_SAVING:
            case USER_CONFIGURED_SAVING:
            case RETRY_SAVING: {
                if (mgr.isConnected()) {
                    saveUserSettings();
                } else {
                    retryConnect();
                }
                break;
            }

            case HEXA_CODE_ILLEGAL:
                showFragment(new InvalidHexaFragment());
                break;

            case NEW_OR_REPLACE:
                showFragment(new NewOrReplaceFragment());
                break;

            case TECHNICIAN_PROCEED:
                showFragment(new ContinueOrRestartFragment());
                break;

            case CLOUD_CONNECT_FAILED_NO_MDG:
                showFragment(ConnectionErrorFragment.newInstance(R.string.setup_error_no_mdg_header, R.string.setup_error_no_mdg_description, false));
                break;

            case CLOUD_CONNECT_C2:
                showFragment(ConnectionErrorFragment.newInstance(R.string.setup_error_no_ip_header, R.string.setup_error_no_ip_description, true));
                break;

            case CLOUD_CONNECT_C3:
                showFragment(ConnectionErrorFragment.newInstance(R.string.setup_error_no_internet_header, R.string.setup_error_no_internet_description, true));
                break;

            case CLOUD_CONNECT_OTHER:
                showFragment(ConnectionErrorFragment.newInstance(R.string.setup_error_other_header, R.string.setup_error_other_description, true));
                break;

            case CLOUD_CONNECT_FAILED:
                showFragment(new CloudConnectFailedFragment());
                break;

            case USER_CONFIGURED_INITIAL_MESSAGE:
                showFragment(UserConfiguredStartFragment.newInstance());
                break;

            // Closes the local link and shows the finish screen with the left button hidden
            // through KEY_LEFT_VISIBLE and a custom right button text.
            case USER_SUCCESS: {
                mgr.disconnect();
                Bundle args = new Bundle();
                args.putInt(BackPressHandler.KEY_RIGHT_TEXT, R.string.setup_user_succes_start_button);
                args.putBoolean(BackPressHandler.KEY_LEFT_VISIBLE, false);
                showFragment(SetupCompleteFragment.newInstance(args, R.string.setup_thermostat_user_saved));
                break;
            }

            case TECHNICIAN_NEW_SETTINGS:
            case TECHNICIAN_EXISTING_SETTINGS:
                showFragment(SettingsOverviewFragment.newInstance(
                        settings,
                        mgr.hasFlag(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_INFO_BREAKOUT.id),
                        false));
                break;

            case USER_WIFI_PASSWORD:
                showFragment(WifiPasswordFragment.newInstance(getWifiPassword(), false));
                break;

            case USER_CONFIGURED_OVERVIEW:
                showConfiguredOverview();
                break;
            case RETRY_PASSWORD:
                showFragment(WifiPasswordFragment.newInstance(getWifiPassword(), false));
                break;

            case USER_HOUSE_NAME:
                if (isConfigured()) {
                    showFragment(HouseNameFragment.newInstance(houseName, false));
                } else {
                    // The house list gets the current houseId and the house name the device
                    // reports.
                    String housename = mgr.getString(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_HOUSE_NAME.id);
                    showFragment(HouseSelectFragment.newInstance(houseId, housename, false));
                }
                break;

            case ADD_HOUSE:
                showFragment(HouseNameFragment.newInstance(mgr.getString(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_HOUSE_NAME.id), false));
                break;

            case USER_MANUAL_SSID: // fall-through
            case RETRY_MANUAL_SSID: {
                showFragment(ManualSsidFragment.newInstance(getWifiSsid(), false));
                break;
            }

            case NEW_ACTIVATE:
                showFragment(createActivateFragment());
                break;

            case TECHNICIAN_WARNING:
                showFragment(new TechnicianWarningFragment());
                break;

            case TECHNICIAN_NEW_SETTING_1:
                showTechnicianSettingStep(SettingType.CONTROL_MODE);
                break;

            case TECHNICIAN_NEW_SETTING_2:
                showTechnicianSettingStep(SettingType.SENSOR);
                break;

            case TECHNICIAN_NEW_SETTING_3:
                showTechnicianSettingStep(SettingType.FLOOR);
                break;

            case TECHNICIAN_NEW_SETTING_4:
                showTechnicianSettingStep(SettingType.ROOM);
                break;

            case TECHNICIAN_NEW_SETTING_5:
                showTechnicianSettingStep(SettingType.OUTPUT);
                break;

            case TECHNICIAN_NEW_SETTING_6:
                showTechnicianSettingStep(SettingType.TIMER);
                break;

            case TECHNICIAN_NEW_RECONNECT:
                showFragment(createReconnectFragment());
                break;

            case TECHNICIAN_EXISTING_HEXA:
                showFragment(TechnicianEnterHexFragment.newInstance(null, false));
                break;

            case TECHNICIAN_EXISTING_ACTIVATE:
                showFragment(createActivateFragment());
                break;

            case TECHNICIAN_EXISTING_RECONNECT:
                showFragment(createReconnectFragment());
                break;

            // No new screen is shown here: the saving screen stays up, and after 2 s, if nothing
            // moved the state, the flow goes on to TECHNICIAN_PROCEED. onResume makes the same
            // jump at once.
            case TECHNICIAN_SUCCESS: {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (setupState == SetupState.TECHNICIAN_SUCCESS) {
                            setupState = SetupState.TECHNICIAN_PROCEED;
                            direction = Direction.FORWARD;
                            showCurrentStep();
                        }
                    }
                }, 2000);
                break;
            }

            case USER_INITIAL_MESSAGE:
                showFragment(UserSetupStartFragment.newInstance());
                break;

            case USER_PHONE_NAME:
                showFragment(PhoneNameFragment.newInstance(getPhoneName()));
                break;

            case USER_CONFIGURED_PAIRINGS_FULL:
                // FALLTHROUGH
            case USER_PAIRINGS_FULL:

                // The table counts as full when the count byte equals 10, the number of name and
                // ref slots read below; a missing or empty payload counts as not full.
                final byte[] maxPairingsArray = mgr.getData(Constants.INSTANCE.pairingDevice, Constants.INSTANCE.pairingCountProperty);
                boolean removalNeeded = false;
                if (maxPairingsArray != null &&
                        maxPairingsArray.length > 0 &&
                        maxPairingsArray[0] == 10) {

                    final int[] pairingNames = new int[] {
                                /* 0 */ Constants.INSTANCE.pairingName0,
                                /* 1 */ Constants.INSTANCE.pairingName1,
                                /* 2 */ Constants.INSTANCE.pairingName2,
                                /* 3 */ Constants.INSTANCE.pairingName3,
                                /* 4 */ Constants.INSTANCE.pairingName4,
                                /* 5 */ Constants.INSTANCE.pairingName5,
                                /* 6 */ Constants.INSTANCE.pairingName6,
                                /* 7 */ Constants.INSTANCE.pairingName7,
                                /* 8 */ Constants.INSTANCE.pairingName8,
                                /* 9 */ Constants.INSTANCE.pairingName9
                    };

                    final String names[] = new String[10];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = mgr.getString(Constants.INSTANCE.pairingDevice, pairingNames[i]);
                    }

                    final int[] pairingRefs = new int[] {
                                /* 0 */ Constants.INSTANCE.pairingRef0,
                                /* 1 */ Constants.INSTANCE.pairingRef1,
                                /* 2 */ Constants.INSTANCE.pairingRef2,
                                /* 3 */ Constants.INSTANCE.pairingRef3,
                                /* 4 */ Constants.INSTANCE.pairingRef4,
                                /* 5 */ Constants.INSTANCE.pairingRef5,
                                /* 6 */ Constants.INSTANCE.pairingRef6,
                                /* 7 */ Constants.INSTANCE.pairingRef7,
                                /* 8 */ Constants.INSTANCE.pairingRef8,
                                /* 9 */ Constants.INSTANCE.pairingRef9
                    };


                    // removalNeeded starts true and turns false when this client's own ref already sits in
                    // a slot; no removal is needed then. Only a full list without this client
                    // shows RemovePairingFragment.
                    final String refs[] = new String[10];
                    removalNeeded = true;
                    String ref = MdgProxy.getLocalId();
                    // Each slot's ref payload is rendered with AppUtils.bytesToHexRange and
                    // compared with this client's MdgProxy.getLocalId. The hex strings go to
                    // RemovePairingFragment, which hands one back through onRemovePairing.
                    for (int i = 0; i < refs.length; i++) {
                        final byte[] refData = mgr.getData(Constants.INSTANCE.pairingDevice, pairingRefs[i]);
                        String value = AppUtils.bytesToHexRange(refData, 1, 32);
                        if (value.equals(ref)) {
                            removalNeeded = false;
                        }
                        refs[i] = value;
                    }
                    if (removalNeeded) {
                        showFragment(RemovePairingFragment.newInstance(names, refs));
                        break;
                    }
                }
                // If the table is not full, or this client is already paired, the flow moves to
                // the house step or, in the configured flow, to the phone-name step. direction
                // stays as the caller set it, since no fragment was shown on this pass.
                setupState = setupState == SetupState.USER_PAIRINGS_FULL
                        ? SetupState.USER_HOUSE_NAME : SetupState.USER_CONFIGURED_PHONE_NAME;
                showCurrentStep();
                break;

            case USER_THERMO_NAME:
                showFragment(RoomNameFragment.newInstance(getRoomName(), houseId, false));
                break;

            case USER_CONFIGURED_PHONE_NAME:
                showFragment(PhoneNameFragment.newInstance(getPhoneName()));
                break;

            case USER_WIFI_SSID:
                showFragment(WifiNetworkFragment.newInstance(getWifiSsid(), false));
                break;

            case RETRY_REACTIVATE:
            case USER_CONFIGURED_REACTIVATE:
            case USER_REACTIVATE:
                showFragment(createReconnectFragment());
                break;

            case CLOUD_CONNECT_C1:
                showFragment(new CloudConnectC1Fragment());
                break;

            case RETRY_GUIDE:
                showFragment(createReconnectFragment());
                break;

            case RETRY_CONNECTING:
                retryConnect();
                break;

            case RETRY_SSID:
                showFragment(WifiNetworkFragment.newInstance(getWifiSsid(), false));
                break;
        }
    }

    private void showConnectionFailed() {
        showFragment(new ConnectionFailedFragment());
    }

    /**
     * Shows the connecting screen and starts a fresh scan; the manager's results arrive through
     * onSetupEvent.
     */
    private void retryConnect() {
        showConnecting();
        WifiSetupManager.getInstance().beginScan();
    }

    /**
     * Builds the overview for a device that already holds names and WiFi. When no house is chosen
     * yet, the first local house whose name equals the device's house name becomes houseId; with
     * no match it stays null.
     */
    private void showConfiguredOverview() {
        final String houseName = WifiSetupManager.getInstance().getString(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_HOUSE_NAME.id);
        final String roomName = getRoomName();
        final String wifiSsid = getWifiSsid();
        final String wifiPassword = getWifiPassword();
        if (houseId == null && houseName != null) {
            for (final House house : HouseManager.getInstance().getHouses()) {
                if (houseName.equals(house.getNameText())) {
                    houseId = house.getId();
                    break;
                }
            }
        }
        showFragment(SetupFlowFragment.newInstance(houseName, roomName, wifiSsid, wifiPassword, houseId));
    }

    /**
     * Sends the technician config in one message and moves to TECHNICIAN_SUCCESS 2 s later without
     * checking for a reply; together with the 2 s wait there, the saving screen stays up about 4 s
     * before TECHNICIAN_PROCEED.
     */
    private void saveTechnicianSettings() {
        direction = Direction.FORWARD;
        showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_saving));
        MessageWriter msgw = SettingsHelper.createConfig(settings, true);

        WifiSetupManager.getInstance().sendMessage(msgw);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupState = SetupState.TECHNICIAN_SUCCESS;
                direction = Direction.FORWARD;
                showCurrentStep();
            }
        }, 2000);
    }

    /**
     * Writes everything the user entered to the device in one MessageWriter, records the pairing
     * locally, then starts the cloud wait. It is reached from showCurrentStep when already
     * connected, or from onSetupEvent once a scan connects.
     */
    private void saveUserSettings() {
        cloudSaving = true;
        peerId = WifiSetupManager.getInstance().getPeerAddress();
        direction = Direction.FORWARD;
        showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_saving));
        MessageWriter msgw = new MessageWriter();

        {
            // This client's id is written as raw bytes through hexToBytes; the pairing check in
            // showCurrentStep compares the same id as hex text.
            final byte[] clientRef = InstallationCode.hexToBytes(MdgProxy.getLocalId());
            msgw.writeBytes(Constants.INSTANCE.pairingDevice, Constants.INSTANCE.clientRefProperty, clientRef);
        }

        final Date now = new Date();
        // The device clock is set to the phone's current time.
        msgw.writeDateTime(Constants.INSTANCE.clockDevice, Constants.INSTANCE.currentTimeProperty, now);

        final byte[] roomName = this.roomName.getBytes(Charset.forName("UTF-8"));
        msgw.writeBytes(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_ROOM_NAME.id, roomName);

        // Only the house whose id equals houseId is written; with no match, no house name is sent.
        final HouseManager houseManager = HouseManager.getInstance();
        for (House house : houseManager.getHouses()) {
            if (house.getId() == houseId) {
                final byte[] houseName = house.getNameText().getBytes(Charset.forName("UTF-8"));
                msgw.writeBytes(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_HOUSE_NAME.id, houseName);
                break;
            }
        }

        final WifiSetupManager mgr = WifiSetupManager.getInstance();
        String zoneName = mgr.getString(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_ZONE_NAME.id);

        // Zone names other than Living or None, compared ignoring case, become Living; a null name
        // does too, since equalsIgnoreCase(null) is false. Example: Kitchen is sent as Living,
        // while none is kept as none.
        if (!"Living".equalsIgnoreCase(zoneName) && !"None".equalsIgnoreCase(zoneName)) {
            zoneName = "Living";
        }

        msgw.writeBytes(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_ZONE_NAME.id, zoneName.getBytes(Charset.forName("UTF-8")));

        {
            // putWifiKey writes nothing when wifiPassword is null, so no key property is sent in
            // that case.
            putWifiKey(msgw, wifiPassword);

            final int dest = Constants.INSTANCE.wifiDevice;
            msgw.writeBytes(dest, Constants.INSTANCE.wifiSsidProperty, wifiSsid);
            msgw.writeInt32(dest, Constants.INSTANCE.wifiDhcpProperty, 1);
            msgw.writeInt32(dest, Constants.INSTANCE.wifiSecurityProperty, 2);
            msgw.writeInt32(Constants.INSTANCE.networkDevice, Constants.INSTANCE.adhocProperty, 1);

            final byte[] phoneName = this.phoneName.getBytes(Charset.forName("UTF-8"));
            msgw.writeBytes(Constants.INSTANCE.pairingDevice, Constants.INSTANCE.clientNameProperty, phoneName);
        }

        // A single sendMessage carries all the properties written above.
        mgr.sendMessage(msgw);

        // The local records get the same normalized zone name that was sent.
        saveSystemSettings(zoneName);

        // userStep 0 makes the first checker run start the cloud wait; the 2 s delay comes before
        // that run.
        userStep = 0;
        handler.postDelayed(cloudStateChecker, 2000);
    }

    private void openUri(Uri uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void onSsidReceived(byte[] ssid) {
        // A null or empty value makes getWifiSsid fall back to the device's SSID.
        wifiSsid = ssid;
    }

    @Override
    public void onWifiPasswordEntered(String password) {
        // Stores the password twice: wifiPassword for this run, and pendingPassword with the
        // current SSID, which outlive onScanComplete.
        pendingPassword = password;
        lastWifiSsid = wifiSsid;
        wifiPassword = password;
    }

    @Override
    public void onRoomNameChanged(String name) {
        roomName = name;
    }

    @Override
    public void onHouseSelected(Integer houseId) {
        this.houseId = houseId;
    }

    /**
     * Forward navigation. Nothing moves until the location permission is granted. Most states step
     * one ordinal forward; wait states only retry, some screens have no default next, and the
     * cases below jump.
     */
    @Override
    public void next() {
        if (requestLocationPermissionIfNeeded()) {
            return;
        }

        switch (setupState) {
            case NEW_CONNECTING:
            case TECHNICIAN_NEW_SAVING:
            case TECHNICIAN_EXISTING_CONNECTING:
            case TECHNICIAN_EXISTING_SAVING:
            case USER_SAVING:
            case USER_CONFIGURED_SAVING:
            case RETRY_CONNECTING:
            case RETRY_SAVING:
                // While the manager is still working, next is ignored; otherwise the state is kept
                // and showCurrentStep retries the save or the scan.
                if (WifiSetupManager.getInstance().isActive()) {
                    Log.d("SetupActivity", "Ignoring next since waiting for LocalConnectManager: " + setupState);
                    return;
                }
                break;

            // A newly added house continues to the room-name step.
            case ADD_HOUSE:
                setupState = SetupState.USER_THERMO_NAME;
                break;

            // Manual SSID entry continues to the matching password step.
            case USER_MANUAL_SSID:
                setupState = SetupState.USER_WIFI_PASSWORD;
                break;

            case RETRY_MANUAL_SSID:
                setupState = SetupState.RETRY_PASSWORD;
                break;

            case USER_HOUSE_NAME:
                if (isConfigured()) {
                    setupState = SetupState.USER_PHONE_NAME;
                } else {
                    // Example: USER_HOUSE_NAME (23) plus 1 gives USER_THERMO_NAME (24).
                    setupState = SetupState.values()[setupState.ordinal() + 1];
                }
                break;

            case NEW_OR_REPLACE:
            case TECHNICIAN_PROCEED:
            case CLOUD_CONNECT_FAILED:
            case HEXA_CODE_ILLEGAL:
            case CLOUD_CONNECT_FAILED_NO_MDG:
            case CLOUD_CONNECT_C2:
            case CLOUD_CONNECT_C3:
            case CLOUD_CONNECT_OTHER:
                Log.d("SetupActivity", "Ignoring next since no default next is available: " + setupState);
                return;

            // On the finish screen, next leaves setup for the main screen.
            case USER_SUCCESS:
                goToMainActivity();
                return;

            case TECHNICIAN_NEW_SETTINGS:
            case TECHNICIAN_EXISTING_SETTINGS:
            case USER_CONFIGURED_OVERVIEW:
            case USER_WIFI_PASSWORD:
            // Settings review and password screens skip the reconnect guide while the link is
            // still up. Example: USER_WIFI_PASSWORD (27) goes to USER_SAVING (29) when connected
            // and to USER_REACTIVATE (28) otherwise; TECHNICIAN_NEW_SETTINGS (10) goes to 12 or
            // 11.
            case RETRY_PASSWORD: {
                if (WifiSetupManager.getInstance().isConnected()) {
                    setupState = SetupState.values()[setupState.ordinal() + 2];
                } else {
                    setupState = SetupState.values()[setupState.ordinal() + 1];
                }
                break;
            }

            default: {
                // Example: NEW_ACTIVATE (1) goes to NEW_CONNECTING (2), and CLOUD_CONNECT_C1 (38)
                // goes to RETRY_GUIDE (39), whose next is RETRY_CONNECTING (40).
                setupState = SetupState.values()[setupState.ordinal() + 1];
                break;
            }
        }
        direction = Direction.FORWARD;
        showCurrentStep();
    }

    /**
     * Returns true if the location permission is missing; it is then requested.
     */
    private boolean requestLocationPermissionIfNeeded() {
        boolean permissionMissing = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        if (permissionMissing) {
            // When Android reports that a rationale should be shown, the request waits until the
            // explanation dialog is dismissed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                DialogHelper.showDialogWithDismissListener(this,
                        R.drawable.icn_update_warning,
                        getString(R.string.setup_permission_request_title),
                        getString(R.string.setup_permission_request_body),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Request code 17 is the value onRequestPermissionsResult checks.
                                ActivityCompat.requestPermissions(SetupActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        17);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        17);
            }
        }
        return permissionMissing;
    }

    @Override
    public void onStepAction(SetupStepListener.StepAction action) {
        // CONTINUE keeps the local link and goes on to the user part of setup; any other action
        // closes the link, drops the technician input and starts over at NEW_OR_REPLACE.
        if (action == SetupStepListener.StepAction.CONTINUE) {
            setupState = SetupState.USER_INITIAL_MESSAGE;
        } else {
            WifiSetupManager.getInstance().disconnect();
            settings = defaultSettings;
            hexaCode = null;
            setupState = SetupState.NEW_OR_REPLACE;
        }
        direction = Direction.FORWARD;
        showCurrentStep();
    }

    @Override
    public void onBackPressed() {
        // System back goes through goBack, so the states where goBack returns early ignore it too.
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null stops FragmentActivity from restoring the previous fragments; onResume
        // rebuilds the screen from the restored setupState instead.
        super.onCreate(null);

        ActivityTracker.track(this);
        // Only the per-run input is restored; pendingPassword and lastWifiSsid are not saved, so
        // they do not survive recreation.
        if (savedInstanceState != null) {
            roomName = savedInstanceState.getString("SetupActivity_roomName");
            houseId = savedInstanceState.getInt("SetupActivity_houseId", -1);
            // -1 marks an absent id, because onSaveInstanceState skips a null houseId.
            if (houseId == -1) {
                houseId = null;
            }
            houseName = savedInstanceState.getString("SetupActivity_houseName");
            wifiSsid = savedInstanceState.getByteArray("SetupActivity_wifiSsid");
            wifiPassword = savedInstanceState.getString("SetupActivity_wifiPassword");
            phoneName = savedInstanceState.getString("SetupActivity_phoneName");
            hexaCode = savedInstanceState.getString("SetupActivity_hexa");
            settings = SelectedSetupValues.fromArray(savedInstanceState.getIntArray("SetupActivity_settings"));
            peerId = savedInstanceState.getString("peerId");
            userStep = savedInstanceState.getInt("SetupActivity_userStep");
            manualConnect = savedInstanceState.getBoolean("SetupActivity_manualConnect");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("SetupActivity_ActiveSetupState")) {
            int savedStateIndex = savedInstanceState.getInt("SetupActivity_ActiveSetupState");
            // The ordinal is looked up directly in values(), so it stays valid only while
            // SetupState keeps its order.
            setupState = SetupState.values()[savedStateIndex];
        } else {
            setupState = isConfigured() ? SetupState.NEW_ACTIVATE : SetupState.NEW_OR_REPLACE;
        }

        setContentView(R.layout.setup_phase_activity_fragment_container);

        findViewById(R.id.cardViewYoutube).setOnClickListener(youtubeClickListener);
        findViewById(R.id.cardViewWifiFaq).setOnClickListener(faqClickListener);

        videoView = (VideoView) findViewById(R.id.videoView);
        videoContainer = (ViewGroup) findViewById(R.id.videoViewContainer);
        ImageView closeVideo = (ImageView) findViewById(R.id.ivCloseVideo);
        closeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.stopPlayback();
                videoContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onPause() {
        final WifiSetupManager mgr = WifiSetupManager.getInstance();
        // While mgr.suspended is set, the manager, the cloud connection and the poller are left as
        // they are; otherwise all three are stopped.
        if (mgr.suspended) {
            super.onPause();
            return;
        }
        mgr.stop();

        super.onPause();

        if (cloudConnecting) {
            CumulusApplication.getInstance().getAppState().stopCloudConnection();
            cloudConnecting = false;
        }
        // Removing the poller leaves userStep unchanged; onResume reads it to decide whether a
        // cloud wait must be restarted.
        handler.removeCallbacks(cloudStateChecker);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a denial is handled. After a grant nothing advances, and the user's next tap on
        // next passes the permission check.
        switch (requestCode) {
            case 17: {
                // An empty grantResults, which Android delivers when the request is interrupted,
                // counts as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    final String message = getString(R.string.setup_permission_denied_body);
                    DialogHelper.showDialog(this, R.drawable.icn_update_warning, getString(R.string.setup_permission_denied_title), message);
                }
            }
        }
    }

    @Override
    public void onResume() {
        final WifiSetupManager mgr = WifiSetupManager.getInstance();
        if (mgr.suspended) {
            super.onResume();
            return;
        }

        ResumeTracker.track(this);
        // The manager is restarted before the flow is re-entered, because onPause stopped the
        // manager, the cloud connection and the poller.
        mgr.start(this);
        SettingsHelper.preloadOffsetTable();
        super.onResume();
        switch (setupState) {
            case USER_SUCCESS: {
                // A finished user setup leaves straight for the main screen instead of showing the
                // finish screen again.
                goToMainActivity();
                break;
            }

            case TECHNICIAN_SUCCESS:
                // Jumps past the 2 s wait; the runnable posted earlier then finds the state
                // changed and does nothing.
                setupState = SetupState.TECHNICIAN_PROCEED;
                direction = Direction.NONE;
                showCurrentStep();
                break;

            case NEW_CONNECTING:
            case TECHNICIAN_NEW_SAVING:
            case TECHNICIAN_EXISTING_CONNECTING:
            case TECHNICIAN_EXISTING_SAVING: {
                if (manualConnect) {
                    startConnectionOrManual();
                } else {
                    // Without a manual WiFi step, the connect or save state steps back one ordinal
                    // to its guide screen, e.g. NEW_CONNECTING (2) to NEW_ACTIVATE (1), or
                    // TECHNICIAN_EXISTING_SAVING (18) to TECHNICIAN_EXISTING_RECONNECT (17).
                    setupState = SetupState.values()[setupState.ordinal() - 1];
                    direction = Direction.NONE;
                    showCurrentStep();
                }
                break;
            }

            case USER_SAVING:
            case USER_CONFIGURED_SAVING:
            case RETRY_SAVING: {
                // userStep 1 means the settings were sent and the cloud wait was running; it
                // restarts from step 0 with a fresh 60 s window and a new cloud connection.
                // Otherwise the state steps back, e.g. USER_SAVING (29) to USER_REACTIVATE (28).
                if (userStep == 1) {
                    userStep = 0;
                    handler.post(cloudStateChecker);
                    showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_connecting_to_cloud));
                } else {
                    if (manualConnect) {
                        startConnectionOrManual();
                    } else {
                        setupState = SetupState.values()[setupState.ordinal() - 1];
                        direction = Direction.NONE;
                        showCurrentStep();
                    }
                }
                break;
            }

            default:
                // Every other state, RETRY_CONNECTING included, is shown again without animation;
                // for RETRY_CONNECTING that starts a new scan.
                direction = Direction.NONE;
                showCurrentStep();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the entered values and the flow position. Null fields are left out, and onCreate
        // reads missing ones back as null, with houseId going through its -1 marker.
        super.onSaveInstanceState(savedInstanceState);

        if (setupState != null) {
            savedInstanceState.putInt("SetupActivity_ActiveSetupState", setupState.ordinal());
        }

        if (roomName != null) {
            savedInstanceState.putString("SetupActivity_roomName", roomName);
        }

        if (houseId != null) {
            savedInstanceState.putInt("SetupActivity_houseId", houseId);
        }

        if (houseName != null) {
            savedInstanceState.putString("SetupActivity_houseName", houseName);
        }

        if (wifiSsid != null) {
            savedInstanceState.putByteArray("SetupActivity_wifiSsid", wifiSsid);
        }

        if (wifiPassword != null) {
            savedInstanceState.putString("SetupActivity_wifiPassword", wifiPassword);
        }

        if (phoneName != null) {
            savedInstanceState.putString("SetupActivity_phoneName", phoneName);
        }

        if (hexaCode != null) {
            savedInstanceState.putString("SetupActivity_hexa", hexaCode);
        }

        if (settings != null) {
            savedInstanceState.putIntArray("SetupActivity_settings", settings.toArray());
        }

        if (peerId != null) {
            savedInstanceState.putString("peerId", peerId);
        }

        // userStep and manualConnect are always written, so a restore gets their exact values.
        savedInstanceState.putInt("SetupActivity_userStep", userStep);

        savedInstanceState.putBoolean("SetupActivity_manualConnect", manualConnect);
    }

    @Override
    public void onModeSelected(SetupStepListener.HouseMode mode) {
        // Both choices wait for the location permission, as next does.
        if (requestLocationPermissionIfNeeded()) {
            return;
        }

        if (mode == SetupStepListener.HouseMode.NEW) {
            setupState = SetupState.NEW_ACTIVATE;
        } else {
            setupState = SetupState.TECHNICIAN_EXISTING_HEXA;
        }
        direction = Direction.FORWARD;
        showCurrentStep();
    }

    @Override
    public void onSetupEvent(WifiSetupManager.SetupEvent event) {
        Log.d("SetupActivity", "LocalConnectManager.Event: " + event);

        // Manager events are acted on only in the connect and save states; on any other screen
        // they are dropped, so a late event cannot move the flow.
        switch (setupState) {
            case NEW_CONNECTING:
            case TECHNICIAN_NEW_SAVING:
            case TECHNICIAN_EXISTING_CONNECTING:
            case TECHNICIAN_EXISTING_SAVING:
            case USER_SAVING:
            case USER_CONFIGURED_SAVING:
            case RETRY_CONNECTING:
            case RETRY_SAVING:
                break; // Continue to event processing

            default:
                return;
        }

        switch (event) {
            case CONNECTION_ESTABLISHED: {
                final WifiSetupManager mgr = WifiSetupManager.getInstance();

                // Debug builds show the device data read at connect time in an alert.
                if (CumulusApplication.isDebugBuild()) {
                    final DeviceDataModel model = mgr.getBootstrapBuffer();
                    if (model != null) {
                        DialogHelper.showAlert(this, "Wifi information", DeviceInfoFormatter.format(model), null);
                    }
                }

                if (setupState == SetupState.NEW_CONNECTING) {
                    if (isConfigured()) {
                        setupState = SetupState.USER_INITIAL_MESSAGE;
                    } else {
                        // The flow is picked from the device data: technician setup when the
                        // scheduler control is a single 0 byte or the 7-byte wizard info does not
                        // end in 1. Otherwise it is the configured-user flow if the device already
                        // has a room name, house name and SSID, else the plain user flow.
                        final DominionDeviceType systemDeviceType = DominionDeviceType.DOMINION_SYSTEM;
                        final byte[] schedulerControl = mgr.getData(
                                DominionDeviceType.DOMINION_SCHEDULER.code,
                                PropertyId.SCHEDULER_CONTROL_INFO.id);
                        final boolean schedulerControlIsNormal = schedulerControl != null
                                && schedulerControl.length == 1
                                && schedulerControl[0] == 0;

                        final byte[] wizardInfo = mgr.getData(
                                systemDeviceType.code,
                                PropertyId.SYSTEM_WIZARD_INFO.id);

                        final boolean wizardIsCompleted = wizardInfo != null
                                && wizardInfo.length == 7
                                && wizardInfo[6] == 1;

                        if (schedulerControlIsNormal || !wizardIsCompleted) {
                            setupState = SetupState.TECHNICIAN_WARNING;
                        } else {
                            // The revision bytes are only logged.
                            final byte[] firmwareBytes = mgr.getData(DominionDeviceType.DEVICEGLOBAL.code, PropertyId.GLOBAL_REVISION.id);
                            if (firmwareBytes != null && firmwareBytes.length > 1) {
                            final int build = firmwareBytes[1] & 0xff;
                            final int version = firmwareBytes[0] & 0xff;
                            Log.e("SetupActivity", "REVISION: " + build + "." + version);
                            }

                            final String roomName = mgr.getString(systemDeviceType.code, PropertyId.SYSTEM_ROOM_NAME.id);
                            final String houseName = mgr.getString(systemDeviceType.code, PropertyId.SYSTEM_HOUSE_NAME.id);
                            final byte[] wifiSsid = mgr.getPayload(DominionDeviceType.WIFI.code, PropertyId.WIFI_CONNECT_SSID.id);
                            final String wifiPassword = mgr.getString(DominionDeviceType.WIFI.code, PropertyId.WIFI_CONNECT_KEY.id);

                            final boolean validRoomName = roomName != null && !roomName.isEmpty();
                            final boolean validHouseName = houseName != null && !houseName.isEmpty();
                            final boolean validSsid = wifiSsid != null && wifiSsid.length > 0;
                            // The device's values are copied into the fields only for the
                            // configured flow, so the overview and saveUserSettings start from
                            // them; the password may be null.
                            if (validRoomName && validHouseName && validSsid) {
                                this.roomName = roomName;
                                this.wifiSsid = wifiSsid;
                                this.wifiPassword = wifiPassword;
                                setupState = SetupState.USER_CONFIGURED_INITIAL_MESSAGE;
                            } else {
                                setupState = SetupState.USER_INITIAL_MESSAGE;
                            }
                        }
                    }
                    direction = Direction.FORWARD;
                    showCurrentStep();
                } else if (setupState == SetupState.TECHNICIAN_EXISTING_CONNECTING) {
                    final boolean infoBreakout = WifiSetupManager.getInstance().hasFlag(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_INFO_BREAKOUT.id);
                    if (!InstallationCode.isValidCode(hexaCode) || infoBreakout) {
                        setupState = SetupState.TECHNICIAN_EXISTING_SETTINGS;
                    } else {
                        setupState = SetupState.HEXA_CODE_ILLEGAL;
                    }
                    direction = Direction.FORWARD;
                    showCurrentStep();
                } else if (setupState == SetupState.USER_SAVING ||
                        setupState == SetupState.USER_CONFIGURED_SAVING ||
                        setupState == SetupState.RETRY_SAVING) {
                    // A save state that needed a scan sends its settings now that the link is up.
                    saveUserSettings();
                } else if (setupState == SetupState.TECHNICIAN_EXISTING_SAVING ||
                        setupState == SetupState.TECHNICIAN_NEW_SAVING) {
                    saveTechnicianSettings();
                } else if (setupState == SetupState.RETRY_CONNECTING) {
                    // A retry connection goes on to choosing the WiFi network again.
                    setupState = SetupState.RETRY_SSID;
                    direction = Direction.FORWARD;
                    showCurrentStep();
                }

                break;
            }

            case CONNECTION_FAILED: {
                // Handle user saving differently.
                final boolean userSaving = setupState == SetupState.USER_SAVING
                        || setupState == SetupState.USER_CONFIGURED_SAVING
                        || setupState == SetupState.RETRY_SAVING;
                // The failure screen is shown unless a user save is in its cloud wait; in that
                // case cloudStateChecker decides the outcome.
                if (!userSaving || !cloudSaving) {
                    showConnectionFailed();
                }
                break;
            }

            case WIFI_NOT_FOUND: {
                // WIFI_NOT_FOUND shows the failure screen even during a user save's cloud wait.
                showConnectionFailed();
                break;
            }

            case CONFIRMATION_REQUIRED: {
                // Confirmation and data-wait events only change the screen and leave the state as
                // it is, so back and onResume still act on the wait state.
                direction = Direction.FORWARD;
                showConfirmConnection();
                break;
            }

            case WAITING_FOR_DATA: {
                direction = Direction.FORWARD;
                showCommunicating();
                break;
            }

            case MANUAL_WIFI_NEEDED: {
                // manualConnect tells onResume to resume connecting, rather than stepping back, if
                // the activity is paused and resumed during the manual step.
                manualConnect = true;
                showManualConnect();
                break;
            }
        }
    }

    /**
     * Plays the bundled setup video in the overlay container; the close button set up in onCreate
     * stops it and hides the container.
     */
    public void playVideo() {
        videoContainer.setVisibility(View.VISIBLE);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath("android.resource://" + getPackageName() + "/" + R.raw.setup_video);
        videoView.start();
    }


    @Override
    public void onErrorAction(ErrorListener.ErrorAction action) {
        switch (action) {
            // Nothing is sent to the device again; only the cloud wait restarts, in RETRY_SAVING.
            // Setting the state after handler.post still works when this runs on the main thread,
            // because the posted run happens later, by which time cloudStateChecker's guard sees
            // RETRY_SAVING.
            case RETRY_CLOUD_CONNECT:
                userStep = 0;
                handler.post(cloudStateChecker);
                setupState = SetupState.RETRY_SAVING;
                showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_connecting_to_cloud));
                break;
            case PROCEED_TO_APP:
                goToMainActivity();
                break;
            case C1:
                setupState = SetupState.CLOUD_CONNECT_C1;
                direction = Direction.FORWARD;
                showCurrentStep();
                break;
            case C2:
                setupState = SetupState.CLOUD_CONNECT_C2;
                direction = Direction.FORWARD;
                showCurrentStep();
                break;
            case C3:
                setupState = SetupState.CLOUD_CONNECT_C3;
                direction = Direction.FORWARD;
                showCurrentStep();
                break;
            case OTHER_ERROR:
                setupState = SetupState.CLOUD_CONNECT_OTHER;
                direction = Direction.FORWARD;
                showCurrentStep();
                break;
        }
    }

    /**
     * Single-page guide shared by every reconnect state (technician new and existing, user,
     * configured and retry) and by RETRY_GUIDE.
     */
    protected Fragment createReconnectFragment() {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putIntArray("HelpTexts", new int[]{R.string.setup_ensure_blue});
        fragmentBundle.putIntArray("HelpImages", new int[]{2});
        fragmentBundle.putIntArray("HelpOverlay", new int[]{R.string.setup_ensure_blue_help});
        Fragment guide = new GuideFragment();
        guide.setArguments(fragmentBundle);
        return guide;
    }

    /**
     * Two-page guide used by NEW_ACTIVATE and TECHNICIAN_EXISTING_ACTIVATE. Its three arrays are
     * kept the same length, one entry per page, and the second page matches the reconnect guide.
     */
    protected Fragment createActivateFragment() {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putIntArray("HelpTexts", new int[]{R.string.setup_insert_in_socket, R.string.setup_ensure_blue});
        fragmentBundle.putIntArray("HelpImages", new int[]{1, 2});
        fragmentBundle.putIntArray("HelpOverlay", new int[]{-1, R.string.setup_ensure_blue_help});
        Fragment guide = new GuideFragment();
        guide.setArguments(fragmentBundle);
        return guide;
    }
}
