/*
 * Runs the factory reset flow for one thermostat, named by the "roomPeerId" intent extra: intro,
 * then a confirmation guide, then either a timed-out or a complete screen. showFragment swaps
 * screens and records currentFragment, and next() and onBackPressed() branch on its type. Each
 * entry into the guide writes a confirm request property to the device. confirmListener is
 * registered from onResume to onPause and follows the thermostat's request state. While the guide
 * is shown, IN_PROGRESS followed by CONFIRMED removes the room and shows the complete screen, and
 * IN_PROGRESS followed by TIMED_OUT shows the timed-out screen. Leaving the complete screen opens
 * first use when no pairings remain.
 */
package com.obronex.cumulus.app.individualroom.factoryreset;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.smartapp.R;

import app.db.HomeDatabase;

import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.HomeImpl;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.PropertyId;
import app.dominion.ResetNavigator;
import app.dominion.mapping.Thermostat;

import app.setup.listeners.NavigationListener;

import com.obronex.cumulus.app.individualroom.reset.CompleteFragment;
import com.obronex.cumulus.app.individualroom.reset.IntroFragment;
import com.obronex.cumulus.app.individualroom.reset.TimedOutFragment;

import app.setup.phaseone.GuideFragment;

import app.wifi.DeviceGateway;

/**
 * Guides the user through the factory reset of a thermostat.
 */
public class FactoryResetActivity extends AppCompatActivity implements ResetNavigator, NavigationListener {

    private final static String TAG = "FactoryResetActivity";
    private String roomPeerId;
    private Fragment currentFragment;

    private final HeatingController.StatusListener confirmListener = new HeatingController.StatusListener() {

        // True when the previous update seen while the guide was shown reported IN_PROGRESS. A
        // final state acts only after IN_PROGRESS, and acting clears the flag, so a repeated
        // CONFIRMED is not handled twice.
        private boolean wasInProgress = false;

        @Override
        public void onUpdate(UpdateType type) {
            Thermostat thermostat = findRoom();

            if (thermostat == null) {
                // The room is also gone after deleteRoom. By then showCompleteScreen has already
                // set currentFragment, so later updates leave the complete screen open.
                if (!(currentFragment instanceof CompleteFragment)) {
                    // The room is gone; leave unless the complete screen is shown
                    finish();
                }
                return;
            }

            Thermostat.RequestState requestState = thermostat.getRequestState();
            if (requestState == null) {
                return;
            }

            if (currentFragment instanceof GuideFragment) {
                Log.d(TAG, "Received confirm response while waiting or it. response=" + requestState);

                switch (requestState) {

                    case TIMED_OUT:
                        if (wasInProgress) {
                            showTimedOutScreen();
                        }
                        break;

                    case CONFIRMED:
                        if (wasInProgress) {
                            // The room is deleted before the complete screen is set as current;
                            // the null-room branch above depends on this order.
                            deleteRoom();
                            showCompleteScreen();
                        }
                        break;
                }

                wasInProgress = (requestState == Thermostat.RequestState.IN_PROGRESS);
            }
        }
    };

    /**
     * Navigate to the FirstUse activity if there are no dominion configured
     */
    private void openFirstUseIfNeeded() {
        if (!HomeDatabase.getRepository().hasPairings()) {
            Intent firstUseIntent = new Intent(this, FirstUseActivity.class);
            // Clears the existing task, so first use becomes the only activity left.
            firstUseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(firstUseIntent);
        }
    }

    private void deleteRoom() {
        House house = HouseManager.getInstance().getSelectedHouse();
        house.removeDevice(findRoom());
    }

    private void sendConfirmRequest() {
        // Requires the room to still be found; the request goes to the DOMINION_SYSTEM device of
        // the room's peer.
        DeviceGateway.getInstance().setByteProperty(findRoom().getPeerId(), DominionDeviceType.DOMINION_SYSTEM,
                PropertyId.SYSTEM_LOCAL_CONFIRM_REQUEST, (byte) 0x03);
    }

    private void showConfirmScreen() {
        GuideFragment f = new GuideFragment();
        Bundle args = new Bundle();
        int[] helptexts = {R.string.factory_reset_confirm};
        int[] images = {3};
        args.putIntArray("HelpTexts", helptexts);
        args.putIntArray("HelpImages", images);
        args.putBoolean("BottomBar_rightVisible", false);

        f.setArguments(args);
        showFragment(f);
    }

    private void showTimedOutScreen() {
        showFragment(new TimedOutFragment());
    }

    private void showCompleteScreen() {
        showFragment(new CompleteFragment());
    }

    @Override
    public void onCancel() {
        onBackPressed();
    }

    /** The guide screen's back on its first page. */
    @Override
    public void goBack() {
        onBackPressed();
    }

    /**
     * Returns null when the selected house is not a HomeImpl or has no room with roomPeerId.
     */
    Thermostat findRoom() {
        House house = HouseManager.getInstance().getSelectedHouse();
        if (house instanceof HomeImpl) {
            Thermostat room = ((HomeImpl) house).getRoomByPeerId(roomPeerId);
            if (room != null) {
                return room;
            }
        }
        return null;
    }

    public void showStartScreen() {
        showFragment(new IntroFragment());
    }

    protected void showFragment(Fragment f)
    {
        // Create and commit the transaction
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.container, f, f.toString()).setTransition(FragmentTransaction.TRANSIT_NONE);
        t.commit();
        // Set right after commit, which runs asynchronously, so next(), back and the listener act
        // on the new screen even before it is attached.
        currentFragment = f;
    }

    @Override
    public void next() {
        // The checks run one after another against the updated field. The intro branch switches to
        // the guide, and the later guide and timed-out checks then do nothing, so each call moves
        // one step. A timed-out screen retries by sending a new request.
        if (currentFragment instanceof IntroFragment) {
            sendConfirmRequest();
            showConfirmScreen();
        }

        if (currentFragment instanceof GuideFragment) {
        }

        if (currentFragment instanceof TimedOutFragment) {
            sendConfirmRequest();
            showConfirmScreen();
        }

        if (currentFragment instanceof CompleteFragment) {
            Log.d(TAG, "Reset complete, finishing");
            openFirstUseIfNeeded();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the intro leaves the flow. On the guide it sends the confirm request again and
        // returns to the intro, and on the timed-out screen it returns to the intro. Back is
        // ignored on the complete screen.
        if (currentFragment instanceof IntroFragment) {
            finish();
        }

        if (currentFragment instanceof GuideFragment) {
            sendConfirmRequest();
            showStartScreen();
        }

        if (currentFragment instanceof TimedOutFragment) {
            showStartScreen();
        }

        if (currentFragment instanceof CompleteFragment) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_reset);

        Intent intent = getIntent();
        // Used only through findRoom to look the thermostat up in the selected house.
        roomPeerId = intent.getStringExtra("roomPeerId");

        // The intro screen is shown only on a fresh start. After recreation, the restored screen
        // is the current one again.
        if (savedInstanceState == null) {
            showFragment(new IntroFragment());
        } else {
            // After recreation the fragment manager has already restored the screen, so it is only
            // picked up again here.
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener runs only while the activity is in the foreground, so request-state changes
        // that arrive while paused are not handled.
        HeatingController.getInstance().removeListener(confirmListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HeatingController.getInstance().addListener(confirmListener);
    }

}
