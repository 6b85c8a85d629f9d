/*
 * Shared base for the wizard activities. It gives them the help-link listeners and the forward and
 * backward fragment transitions in R.id.container. It also holds the callbacks that ConnectManager
 * calls for the sharing peer. Each peer callback forwards to WizardListener when the activity
 * implements it, otherwise to PairingCallbacks, and does nothing if the activity implements
 * neither. onDestroy removes the activity from ConnectManager's callbacks.
 */
package com.obronex.cumulus.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.smartapp.R;

import app.client.ConnectManager;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import pairing.PairingCallbacks;
import sharing.WizardListener;

/**
 * Base of the first-use and house-sharing activities. ConnectManager reports the sharing peer's
 * events here; they are handed to the wizard's own callbacks.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public enum PairingEvent {
        OTP_MISMATCH, OTP_TIMEOUT, PAIRING_COMPLETE, LOST_PEER_CONNECTION, LOST_SDG_CONNECTION, LOST_THERMOSTAT_CONNECTION
    }

    /** Help card: the help video. */
    public final View.OnClickListener youtubeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUri(getString(R.string.youtube_url));
        }
    };

    /** Help card: the Wi-Fi questions page. */
    public final View.OnClickListener wifiFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUri(getString(R.string.faq_url));
        }
    };

    private void openUri(String uri) {
        // The link is opened by whichever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException when no app does.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public FragmentManager getScreenManager() {
        return getSupportFragmentManager();
    }

    /** Shows the next step in R.id.container, sliding forward. */
    public void showFragment(Fragment fragment) {
        // The fragment's toString() serves as its tag, and replace removes whichever step was in
        // the container. commit only schedules the transaction, and it throws
        // IllegalStateException if the activity state is already saved.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left).replace(R.id.container, fragment, fragment.toString()).commit();
    }

    /** Shows an earlier (or restarted) step in R.id.container, sliding back. */
    public void goBackTo(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.container, fragment, fragment.toString()).commit();
    }

    @Override
    protected void onDestroy() {
        ConnectManager.getInstance().removeCallback(this);
        super.onDestroy();
    }

    /**
     * Empty here, so pairing events reach only activities that override this method.
     */
    public void onPairingEvent(PairingEvent event) {
    }

    /** The OTP that pairing mode gave. */
    public void onPairingCode(String otp) {
        // When an activity implements both interfaces, WizardListener takes precedence.
        if (this instanceof WizardListener) {
            ((WizardListener) this).setOtp(otp);
        } else if (this instanceof PairingCallbacks) {
            ((PairingCallbacks) this).setOtp(otp);
        }
    }

    /** The sharing peer's connection is up. */
    public void onPeerConnected(String peerId) {
        if (this instanceof WizardListener) {
            ((WizardListener) this).setPeerId(peerId);
        } else if (this instanceof PairingCallbacks) {
            ((PairingCallbacks) this).onPeerIdSet(peerId);
        }
    }

    /** Data from the sharing peer. */
    public void onSharedData(byte[] data) {
        // The byte array is passed on as received, without a copy.
        if (this instanceof WizardListener) {
            ((WizardListener) this).onDataReceived(data);
        } else if (this instanceof PairingCallbacks) {
            ((PairingCallbacks) this).onDataReceived(data);
        }
    }
}
