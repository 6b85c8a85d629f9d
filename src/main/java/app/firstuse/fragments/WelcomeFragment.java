package app.firstuse.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.smartapp.R;

import app.setup.phaseone.ActivityTransitions;
import app.setup.phaseone.DialogHelper;

import app.client.MdgProxy;

import app.dominion.mapping.HouseManager;

import c0.d_2;
import c0.e_2;

import n.a_2;

/**
 * Offers demo mode, receiving a house, or setup. Setup only starts once ACCESS_FINE_LOCATION is
 * granted.
 */
public class WelcomeFragment extends d_2 implements View.OnClickListener {
    private TextView demoButton;
    private TextView setupButton;

    /**
     * True only when the check returns PERMISSION_GRANTED; every other result counts as missing.
     */
    private boolean hasLocationPermission() {
        return a_2.a(p(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    /**
     * Does nothing if the permission is already granted. When C1 returns true, the explanation
     * dialog is shown first and the request is only made after it is dismissed.
     */
    private void requestLocationPermission() {
        int permissionCheck = a_2.a(p(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showPrompt = C1(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if(showPrompt) {
                String title = V(R.string.setup_permission_request_title);
                String body = V(R.string.setup_permission_request_body);
                DialogHelper.showDialogWithDismissListener(p(), R.drawable.icn_update_warning, title, body, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Request code 1 must match the case handled in H0.
                        k1(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                });
            } else {
                k1(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    private void startSetup() {
        // finish() runs on p() after SetupActivity is started, so the welcome screen does not stay
        // behind it.
        D1(new Intent(p(), SetupActivity.class));
        ActivityTransitions.applyTransition(p());
        p().finish();
    }

    @Override
    public void H0(int requestCode,
                   String[] permissions,
                   int[] grantResults) {
        // Only request code 1 is handled; results for any other code are ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetup();
                } else {
                    String body = V(R.string.setup_permission_denied_body);
                    String title = V(R.string.setup_permission_denied_title);
                    DialogHelper.showDialog(p(), R.drawable.icn_update_warning, title, body);
                }
            }
        }
    }

    @Override
    public void l0(Context context) {
        super.l0(context);
    }

    @Override
    public void o0(Bundle savedInstanceState) {
        super.o0(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.demo) {
            // activate demo mode:
            CumulusApplication.getInstance().getAppState().stopCloudConnection();
            MdgProxy.activateDemoMode();
            CumulusApplication.getInstance().getAppState().startCloudConnection();

            // Both calls run before onDemoSelected, so the listener sees the reset selection.
            HouseManager.getInstance().selectHouse(-1);
            HouseManager.getInstance().clearSelection();

            e_2 parentActivity = p();
            // Hosts without DemoModeListener get no callback, but demo mode stays activated.
            if (parentActivity instanceof DemoModeListener) {
                ((DemoModeListener) parentActivity).onDemoSelected();
            }
        } else if (view.getId() == R.id.receive_house) {
            D1(new Intent(p(), ReceivePairingsActivity.class));
        } else if (view.getId() == R.id.setup) {
            // With the permission already held, setup starts at once; otherwise it starts from H0
            // after a grant.
            if (hasLocationPermission()) {
                startSetup();
            } else {
                requestLocationPermission();
            }
        }
    }

    @Override
    public View s0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        demoButton = (TextView)view.findViewById(R.id.demo);
        demoButton.setText(R.string.first_time_demo_mode);
        demoButton.setOnClickListener(this);

        View receiveButton = view.findViewById(R.id.receive_house);
        receiveButton.setOnClickListener(this);

        setupButton = (TextView)view.findViewById(R.id.setup);
        setupButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void w0() {
        super.w0();
    }
}
