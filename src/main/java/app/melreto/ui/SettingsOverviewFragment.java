/*
 * Hosts a settings overview and the per-setting lists in one child container and switches between
 * them. showOverview places a TechnicianFragment built from the current values. openSettingList
 * swaps in a nested SettingsListFragment whose listeners are this fragment, so the list's next()
 * first calls setSettings here and then next(), which returns to the overview. inSubSetting
 * records which child is showing and decides whether back and next stay inside this fragment or go
 * to the host's listeners.
 */
package app.melreto.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import android.app.FragmentTransaction;
import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.smartapp.R;
import app.setup.listeners.NavigationListener;
import app.navigation.TechnicianListener;

public class SettingsOverviewFragment extends Fragment implements NavigationListener, SettingSelectionListener {

    private boolean inSubSetting = false;
    private SelectedSetupValues settingsValues;
    private NavigationListener navigationListener;
    private TechnicianListener technicianListener;
    private boolean isBreakout;

    public static SettingsOverviewFragment newInstance(SelectedSetupValues values,
            boolean breakout, boolean isTimerHidden) {
        // The thermostat flag defaults to false here.
        return newInstanceWithFlags(values, breakout, isTimerHidden, false);
    }

    public static SettingsOverviewFragment newInstanceWithFlags(SelectedSetupValues values,
            boolean breakout, boolean isTimerHidden, boolean isThermostatHidden) {
        Bundle args = new Bundle();
        args.putIntArray("settings", values.toArray());
        args.putBoolean("breakout", breakout);
        args.putBoolean("hideTimer", isTimerHidden);
        args.putBoolean("hideThermostat", isThermostatHidden);
        SettingsOverviewFragment fragment = new SettingsOverviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * replace leaves a single child in the container, and the fragment's toString is used as its
     * tag.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.setting_overview_container, fragment,
                fragment.toString()).setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    @Override
    public void openSettingList(SettingSelectionListener.SettingType setting) {
        // nested is true, so the list binds to this fragment through getParentFragment().
        inSubSetting = true;
        showFragment(SettingsListFragment.newInstance(settingsValues, setting, true, isBreakout));
    }

    public void showOverview() {
        inSubSetting = false;
        // Receives the same argument keys this fragment was created with, using the values as last
        // stored by setSettings.
        Fragment overview = new TechnicianFragment();
        Bundle args = new Bundle();
        args.putIntArray("settings", settingsValues.toArray());
        args.putBoolean("breakout", isBreakout);
        args.putBoolean("hideTimer", getArguments().getBoolean("hideTimer", false));
        args.putBoolean("hideThermostat", getArguments().getBoolean("hideThermostat", false));
        overview.setArguments(args);
        showFragment(overview);
    }

    @Override
    public void goBack() {
        // From a list, back returns to the overview without reporting any change. Only at the
        // overview does back reach the host.
        if (inSubSetting) {
            showOverview();
        } else {
            navigationListener.goBack();
        }
    }

    @Override
    public void onHexCodeEntered(String hexa, SelectedSetupValues values) {
        // Hex-code entry is not supported on this screen, so it fails at once.
        throw new UnsupportedOperationException("Not allowed to set hexa");
    }

    @Override
    public void setSettings(SelectedSetupValues newSettings) {
        // Stored locally and in the arguments so the next overview, also after the view is
        // recreated, shows the new values, then forwarded to the host.
        settingsValues = newSettings;
        getArguments().putIntArray("settings", newSettings.toArray());
        technicianListener.setSettings(newSettings);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            navigationListener = (NavigationListener) context;
            technicianListener = (TechnicianListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TechnicianListener");
        }
    }

    @Override
    public void next() {
        // A list's next has already stored its choice through setSettings, so this only switches
        // back to the overview.
        if (inSubSetting) {
            showOverview();
        } else {
            navigationListener.next();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_overview, container, false);

        Bundle args = getArguments();
        // The values are re-read from the arguments, which setSettings keeps current, and the
        // overview is shown again each time the view is created.
        settingsValues = SelectedSetupValues.fromArray(args.getIntArray("settings"));
        isBreakout = args.getBoolean("breakout", false);
        showOverview();

        return view;
    }
}
