/*
 * Runs a short installer flow for one thermostat: a warning screen, a settings overview, sending
 * the configuration, and then waiting for a confirm result that leads to a success or a retry
 * screen. The phase field records the screen showing and decides what next and goBack do. The
 * thermostat is looked up again by the "roomId" extra each time it is needed, and the activity
 * exits when it is gone. onResume loads the device's stored config into setupAction and restarts
 * at the warning; setSettings lets the overview replace it. confirmListener is registered from
 * onResume until onPause.
 */
package com.obronex.cumulus.app.individualroom;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.client.ConnectManager;
import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.smartapp.R;
import app.setup.listeners.NavigationListener;
import app.navigation.TechnicianListener;
import app.melreto.ui.SettingsHelper;
import app.melreto.ui.SettingsOverviewFragment;
import app.melreto.ui.TechnicianWarningFragment;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.PropertyId;
import app.dominion.mapping.Room;
import app.dominion.mapping.RoomObserver;
import app.dominion.mapping.Thermostat;
import app.setup.phaseone.ActivityTransitions;
import app.setup.phaseone.GuideFragment;
import com.obronex.cumulus.app.individualroom.quickconfig.RetryFragment;
import com.obronex.cumulus.app.individualroom.quickconfig.SuccessFragment;

// Show overview of all relevant settings for quick installer setup for a new or recently serviced device.
public class QuickConfigActivity extends FragmentActivity implements RoomObserver, NavigationListener, TechnicianListener {

    /**
     * Tracks the current screen for goBack, next and confirmListener.
     */
    private enum Phase {
        WARNING,
        OVERVIEW,
        CONFIRM,
        RETRY,
        SUCCESS,
    }

    /**
     * The initial value is replaced in each onResume, which always shows the warning first.
     */
    private Phase phase = Phase.OVERVIEW;
    /**
     * The settings that next sends to the device; filled in onResume and replaced through
     * setSettings.
     */
    private SelectedSetupValues setupAction;
    private boolean isOnOffSwitch = false;
    private void exitActivity() {
        finish();
        ActivityTransitions.exitTransition(this);
    }

    /**
     * Looked up fresh on each call; null when no device has the id (default -1) or the device is
     * not a Thermostat.
     */
    private Thermostat findRoom() {
        final Room room = HouseManager.getInstance().getSelectedHouse().getDevice( getIntent().getIntExtra("roomId", -1) );
        return (room instanceof Thermostat) ? (Thermostat) room : null;
    }

    //-------------------------------------------------------------------------------
    // Communication with gateway
    //

    private void showConfirm() {
        // A one-page guide with the right bottom button hidden; setting phase to CONFIRM is what
        // lets confirmListener act on the device's reply.
        final Bundle args = new Bundle();
        final Fragment fragment = new GuideFragment();
        args.putIntArray("HelpTexts", new int[] { R.string.configuration_confirm_message });
        args.putIntArray("HelpImages", new int[] { 3 });
        args.putBoolean("BottomBar_rightVisible", false);
        fragment.setArguments(args);
        phase = Phase.CONFIRM;
        showFragment(fragment);
    }

    /**
     * The overview receives the current settings, the boost state and the on/off switch flag.
     */
    private void showOverview(final Thermostat thermostat) {
        showFragment( SettingsOverviewFragment.newInstanceWithFlags(setupAction, thermostat.isBoostActive(), true, isOnOffSwitch) );
        phase = Phase.OVERVIEW;
    }

    private void showRetry() {
        showFragment(new RetryFragment());
        phase = Phase.RETRY;
    }

    private void showSuccess() {
        showFragment(new SuccessFragment());
        phase = Phase.SUCCESS;
    }

    private void showWarning() {
        showFragment(new TechnicianWarningFragment());
        phase = Phase.WARNING;
    }


    /**
     * No back stack entry is added, so every back move goes through goBack.
     */
    protected void showFragment(Fragment next) {
        final FragmentTransaction fragmentTx = getSupportFragmentManager().beginTransaction();
        fragmentTx
                .replace(R.id.container, next)
                .setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTx.commit();
    }

    //-------------------------------------------------------------------------------------
    // NavigationListener implementation
    //

    @Override
    public void goBack() {
        // Only the overview steps back, to the warning; back from any other phase, including
        // warning, confirm and retry, leaves the activity.
        switch(phase) {
            case OVERVIEW:
                showWarning();
                break;
            default:
                exitActivity();
                break;
        }
    }

    @Override
    public void onHexCodeEntered(String hexInput, SelectedSetupValues action) {
        throw new UnsupportedOperationException("Not allowed to set hexa");
    }

    /**
     * Forward map: warning goes to overview; overview or retry sends the current setupAction to
     * the device's peer and waits on the confirm screen; success exits. Confirm has no forward
     * step, since confirmListener moves it on.
     */
    @Override
    public void next() {
        final Thermostat room = findRoom();
        if ( room != null ) {// room might have vanished.
            switch(phase) {
                case WARNING: // Any response - Accept or Done - leads to overview.
                    showOverview(room);
                    break;
                case OVERVIEW:
                case RETRY:
                    // Send whatever Overview currently has set up.
                    ConnectManager.getInstance().sendToPeer(room.getPeerId(), SettingsHelper.buildConfig(setupAction, false, PropertyId.MDG_CONFIRM_SYSTEM_WIZARD_INFO, DominionDeviceType.MDG) );
                    showConfirm();
                    break;
                case SUCCESS:
                    exitActivity();
                    break;
            }
        }
        else {
            exitActivity();
        }
    }

    @Override
    public void setSettings(SelectedSetupValues action) {
        setupAction = action;
    }

    @Override
    public void onCreate(Bundle icicle) {
        // The offset table is preloaded before creation; passing null to super.onCreate drops any
        // saved fragment state, and onResume shows the warning anyway.
        SettingsHelper.preloadOffsetTable();
        super.onCreate(null);
        setContentView(R.layout.setup_phase_activity_fragment_container);
        // Compared against the "deviceSort" extra; the result is passed to the overview.
        isOnOffSwitch = getIntent().getStringExtra("deviceSort").equals("onOffSwitch");
    }

    @Override
    protected void onPause() {
        super.onPause();
        HeatingController.getInstance().removeListener(confirmListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so confirm updates are handled only while the
        // activity is in the foreground.
        HeatingController.getInstance().addListener(confirmListener);

        final Thermostat room = findRoom(); // room might have vanished. Bail out if that happens.
        if ( room != null ) {
            // Starts from the device's stored configuration and falls back to the setup defaults
            // when it has none.
            setupAction = room.getFirstUseConfig(); // retain all existing settings unless overridden
            if ( setupAction == null)
                setupAction = SetupActivity.defaultSettings;
            showWarning(); // always start fom the beginning
        } else {
            exitActivity();
        }
    }

    /**
     * confirmInProgress records whether the previous handled update was IN_PROGRESS. A TIMED_OUT
     * or CONFIRMED counts only right after one, e.g. IN_PROGRESS then CONFIRMED shows success,
     * while a CONFIRMED arriving first is ignored. Updates are handled only in the CONFIRM phase
     * with a non-null state.
     */
    private final HeatingController.StatusListener confirmListener = new HeatingController.StatusListener() {

        private boolean confirmInProgress = false;

        @Override
        public void onUpdate(UpdateType updateKind) {
            final Thermostat room = findRoom();
            if ( room != null ) {
                final Thermostat.RequestState response = room.getRequestState();
                if ( response != null && phase == Phase.CONFIRM ) {
                    Log.d("QuickConfigActivity", "Received confirm response while waiting or it. response=" + response);
                    switch (response) {
                        case TIMED_OUT:
                            if (confirmInProgress)
                                showRetry(); // else ignore
                            break;
                        case CONFIRMED:
                            if (confirmInProgress)
                                showSuccess(); // else ignore
                            break;
                        default:
                            break;
                    }
                    // Updated after the switch, so the current response is judged against the
                    // previous one.
                    confirmInProgress = (response == Thermostat.RequestState.IN_PROGRESS);
                }
            } else {
                exitActivity();
            }
        }
    };
}
