/*
 * Offers three entry points on the first screen: demo mode, receiving a shared house, and setup.
 * Demo switches the cloud connection into demo mode, clears the house selection and tells a
 * DemoModeListener host. Setup needs fine location permission: if it is held, startSetup opens
 * SetupActivity and finishes the current activity at once; otherwise requestLocationPermission
 * asks, possibly after an explanation dialog, and onRequestPermissionsResult starts setup on a
 * grant or shows a denial dialog. Receiving a house opens ReceivePairingsActivity on top of this
 * screen.
 */
package app.firstuse.fragments;

import android.app.Activity;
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

import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

public class WelcomeFragment extends Fragment implements View.OnClickListener {
    private TextView demoButton;
    private TextView setupButton;

    /**
     * Compares the current grant state of ACCESS_FINE_LOCATION against PERMISSION_GRANTED; onClick
     * uses it to decide whether setup can start immediately.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * No arguments bundle is set because this fragment reads nothing back from one.
     */
    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    /**
     * Does nothing if the permission is already granted. When shouldShowRequestPermissionRationale returns true, the explanation
     * dialog is shown first and the request is only made after it is dismissed.
     */
    private void requestLocationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // This is true after the user has denied once without choosing not to be asked again;
            // on the first request it is false, so the request goes straight out.
            boolean showPrompt = shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if(showPrompt) {
                String title = getString(R.string.setup_permission_request_title);
                String body = getString(R.string.setup_permission_request_body);
                DialogHelper.showDialogWithDismissListener(getActivity(), R.drawable.icn_update_warning, title, body, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Request code 1 must match the case handled in onRequestPermissionsResult.
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                });
            } else {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    private void startSetup() {
        // finish() runs on getActivity() after SetupActivity is started, so the welcome screen does not stay
        // behind it.
        startActivity(new Intent(getActivity(), SetupActivity.class));
        ActivityTransitions.applyTransition(getActivity());
        getActivity().finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                   String[] permissions,
                   int[] grantResults) {
        // Only request code 1 is handled; any other code leaves the switch without effect.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetup();
                } else {
                    // A denial shows an explanatory dialog and leaves the user on this screen;
                    // tapping setup again goes back through requestLocationPermission.
                    String body = getString(R.string.setup_permission_denied_body);
                    String title = getString(R.string.setup_permission_denied_title);
                    DialogHelper.showDialog(getActivity(), R.drawable.icn_update_warning, title, body);
                }
            }
        }
    }

    /**
     * Only delegates to the superclass: unlike the setup fragments, no host reference is stored,
     * and the host is reached through getActivity() when needed.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.demo) {
            // activate demo mode:
            CumulusApplication.getInstance().getAppState().stopCloudConnection();
            MdgProxy.activateDemoMode();
            CumulusApplication.getInstance().getAppState().startCloudConnection();

            // The house selection is reset through selectHouse(-1) and clearSelection before the
            // host is told about demo mode.
            HouseManager.getInstance().selectHouse(-1);
            HouseManager.getInstance().clearSelection();

            Activity parentActivity = getActivity();
            // A host that is not a DemoModeListener gets no notification, and the demo tap then
            // only changes the application state above.
            if (parentActivity instanceof DemoModeListener) {
                ((DemoModeListener) parentActivity).onDemoSelected();
            }
        } else if (view.getId() == R.id.receive_house) {
            // This activity is not finished here, so going back from ReceivePairingsActivity
            // returns to this screen.
            startActivity(new Intent(getActivity(), ReceivePairingsActivity.class));
        } else if (view.getId() == R.id.setup) {
            // With the permission already held, setup starts at once; otherwise it starts from onRequestPermissionsResult
            // after a grant.
            if (hasLocationPermission()) {
                startSetup();
            } else {
                requestLocationPermission();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        demoButton = (TextView)view.findViewById(R.id.demo);
        // The label is set in code, replacing whatever text the layout gives the demo view.
        demoButton.setText(R.string.first_time_demo_mode);
        demoButton.setOnClickListener(this);

        View receiveButton = view.findViewById(R.id.receive_house);
        // All three views share this fragment as click listener; onClick tells them apart by view
        // id.
        receiveButton.setOnClickListener(this);

        setupButton = (TextView)view.findViewById(R.id.setup);
        setupButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
