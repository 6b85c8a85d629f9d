/*
 * Lets the user pick the WiFi network for the device. onCreateView takes the candidates from
 * WifiSetupManager and shows them, plus one extra final row for entering a network by hand. If the
 * wifiSsid argument matches a candidate byte for byte, that row is pre-checked. next uses the
 * checked position: a candidate's raw SSID bytes go to onSsidReceived and the flow moves on, while
 * the extra row asks for MANUAL_WIFI instead.
 */
package app.setup.phaseone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;
import app.ui.compat.DrawableUtil;
import app.wifi.AppUtils;

import com.obronex.cumulus.app.firstuse.WifiSetupManager;
import com.obronex.cumulus.app.firstuse.setup.SetupListener;
import com.obronex.smartapp.R;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WifiNetworkFragment extends BaseFragment implements NavigationListener {
    /**
     * Used to turn the wifiSsid argument into bytes for comparison with each candidate's raw SSID.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private NavigationListener listener;
    private SetupListener setupListener;

    private ListView wifiList;

    /**
     * Set in onCreateView and read by the adapter and by next, so next depends on the view having
     * been created.
     */
    private List<WifiSetupManager.WifiNetwork> networks;

    public WifiNetworkFragment() {
        setHasOptionsMenu(true);
    }

    public static BaseFragment newInstance(String ssid, boolean nested){
        Bundle args = new Bundle();
        args.putString("wifiSsid", ssid);
        args.putBoolean("nested", nested);

        BaseFragment frag = new WifiNetworkFragment();
        frag.setArguments(args);

        return frag;
    }

    private void bindListeners(boolean nested) {
        Object listenerTarget = nested ? getParentFragment() : getActivity();
        try {
            listener = (NavigationListener) listenerTarget;
            setupListener = (SetupListener) listenerTarget;
        } catch (ClassCastException e) {
            throw new ClassCastException(listenerTarget + " must implement CreateGroupListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void goBack() {
        listener.goBack();
    }

    @Override
    public void next() {
        // Example with 3 candidates: positions 0–2 are networks and position 3 is the extra row.
        // INVALID_POSITION means nothing is checked, and then nothing happens. The extra row
        // triggers MANUAL_WIFI without calling listener.next.
        int selected = wifiList.getCheckedItemPosition();
        if (selected != AbsListView.INVALID_POSITION) {
            if (selected < networks.size()) {
                setupListener.onSsidReceived(networks.get(selected).ssid);
                listener.next();
            } else {
                // Other network selected
                setupListener.onSetupAction(SetupListener.SetupAction.MANUAL_WIFI);
            }
        } // else ignore
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        bindListeners(args.getBoolean("nested", false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phase_one_wifi_setup, container, false);
        String selectedSsid = getArguments().getString("wifiSsid");

        new BackPressHandler(v, this);

        // Populate list of WiFi-candidates
        networks = Collections.unmodifiableList(WifiSetupManager.getInstance().buildCandidates());

        // Setup list of candidates
        BaseAdapter adapter = new BaseAdapter() {
            // Bound once from the activity at the time the adapter is created.
            private LayoutInflater inflater = LayoutInflater.from(getActivity());

            @Override
            public WifiSetupManager.WifiNetwork getItem(int position) {
                return networks.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are positions, which is consistent with hasStableIds because the wrapped
                // list cannot be changed through networks.
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public int getCount() {
                // The extra row sits at index networks.size(); getItem is only called for smaller
                // positions.
                return networks.size() + 1; // + 1 for custom SSID
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.wifi_network_list_item, parent, false);
                }

                int wifiSignalIcon;
                TextView v = (TextView) convertView;

                if (position < networks.size()) {
                    WifiSetupManager.WifiNetwork network = getItem(position);

                    // "???" is shown when decoding the SSID bytes as UTF-8 throws.
                    String ssid = "???";
                    try {
                        ssid = new String(network.ssid, Charset.forName("UTF-8"));
                    } catch (Exception ignore) {}
                    v.setText(ssid);

                    // Candidates get an icon chosen from their signal value; the extra row always
                    // gets the no-signal icon.
                    wifiSignalIcon = AppUtils.wifiSignalIcon(network.signal);
                } else {
                    v.setText(R.string.setup_input_ssid_other_button);

                    wifiSignalIcon = R.drawable.wifi_signal_strength_none;
                }

                // The icon goes on the left of the text; recycled views are overwritten, so no old
                // icon or text carries over.
                v.setCompoundDrawablesWithIntrinsicBounds(
                        DrawableUtil.getDrawable(getActivity(), wifiSignalIcon), null, null, null);

                return convertView;
            }
        };

        wifiList = (ListView) v.findViewById(R.id.wifi_list);
        wifiList.setAdapter(adapter);

        // Pick selected candidate
        if (selectedSsid != null) {
            byte[] selectedSsidBytes = selectedSsid.getBytes(UTF8_CHARSET);
            for (int i = 0; i < networks.size(); i++) {
                if (Arrays.equals(networks.get(i).ssid, selectedSsidBytes)) {
                    wifiList.setItemChecked(i, true);
                }
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
