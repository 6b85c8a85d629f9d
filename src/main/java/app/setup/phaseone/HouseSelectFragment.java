/*
 * Lets the user pick one of the other houses from HouseManager, or start adding a new one, during
 * setup. onCreate binds the navigation and setup listeners to the parent fragment or the activity,
 * so it must run before onCreateView, which uses them. onCreateView fills two parallel lists of
 * ids and names, shows the names, and pre-checks a row. A row tap records the matching id in
 * selectedHouseId. next sends that id to the setup listener and then moves the flow forward.
 */
package app.setup.phaseone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

import com.obronex.cumulus.app.firstuse.setup.SetupListener;
import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.List;

public class HouseSelectFragment extends BaseFragment implements NavigationListener, OnClickListener {

    private NavigationListener listener;
    private SetupListener setupListener;
    /**
     * Parallel to houseNames: index i in both lists describes the same house, so a list position
     * converts straight to an id.
     */
    private List<Integer> houseIds = new ArrayList<>();
    /**
     * Backs houseAdapter directly, so loadHouses refills this same list in place instead of
     * replacing it; a new list would not be seen by the adapter.
     */
    private List<String> houseNames = new ArrayList<>();
    private ArrayAdapter houseAdapter;
    /**
     * Stays -1 until onCreateView checks a row or the user taps one; if there are no houses, next
     * reports -1.
     */
    private int selectedHouseId = -1;

    private final OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list position indexes houseIds because the adapter shows houseNames in the same
            // order.
            selectedHouseId = houseIds.get(position);
        }
    };

    /**
     * houseId is optional. When it is null the key is left out, and onCreateView then looks it up
     * as -1. nested decides whether onCreate binds listeners to the parent fragment or to the
     * activity.
     */
    public static BaseFragment newInstance(Integer houseId, String houseName, boolean nested){
        Bundle args = new Bundle();
        args.putString("houseName", houseName);

        if (houseId != null) {
            args.putInt("houseId", houseId);
        }
        args.putBoolean("nested", nested);

        BaseFragment frag = new HouseSelectFragment();
        frag.setArguments(args);

        return frag;
    }

    /**
     * Both listeners come from the same object, so it must implement both NavigationListener and
     * SetupListener. If it doesn't, the cast fails and a new ClassCastException is thrown that
     * names the object.
     */
    private void bindListeners(boolean nested) {
        Object listenerTarget = nested ? getParentFragment() : getActivity();
        try {
            listener = (NavigationListener) listenerTarget;
            setupListener = (SetupListener) listenerTarget;
        } catch (ClassCastException e) {
            throw new ClassCastException(listenerTarget + " must implement CreateGroupListener");
        }
    }

    /**
     * Must run after houseAdapter is created, because it notifies the adapter once the lists are
     * refilled. Clearing first means repeated calls replace the lists rather than appending
     * duplicates.
     */
    private void loadHouses() {
        houseIds.clear();
        houseNames.clear();

        List<House> houses = HouseManager.getInstance().getOtherHouses();
        for (House house : houses) {
            houseIds.add(house.getId());
            houseNames.add(house.getNameText());
        }

        houseAdapter.notifyDataSetChanged();
    }

    @Override
    public void goBack() {
        listener.goBack();
    }

    @Override
    public void next() {
        // The choice is reported before navigating, so the listener already holds the house id
        // when the next step starts.
        setupListener.onHouseSelected(selectedHouseId);
        listener.next();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Reads nested with a default of false, so missing arguments bind to the activity;
        // getArguments itself must not be null here.
        bindListeners(args.getBoolean("nested", false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_phase_one_select_house, container, false);

        houseAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, houseNames);

        ListView houseList = (ListView) v.findViewById(R.id.house_list);
        houseList.setAdapter(houseAdapter);
        houseList.setOnItemClickListener(itemClickListener);

        new BackPressHandler(v, this);
        // Runs after the adapter is attached so the refill shows up in the list.
        loadHouses();

        View addButton = v.findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);

        // With no houses, nothing can be selected, so the setup listener is asked to add one right
        // away and the rest of the selection logic is skipped.
        if (houseIds.isEmpty()) {
            // immediately add a new house if there are none
            setupListener.onSetupAction(SetupListener.SetupAction.ADD_HOUSE);
            return v;
        }

        // default to first house
        int selected = 0;
        houseList.setItemChecked(selected, true);
        selectedHouseId = houseIds.get(selected);

        // Preference order: a matching houseId argument, then a matching houseName, else the first
        // row. Example: ids [4, 7, 9] and houseId 7 give row 1 and selectedHouseId 7; with no
        // houseId but a name equal to the third entry, row 2 is chosen.
        Bundle args = getArguments();

        String name = args == null ? null : args.getString("houseName");

        int houseId = -1;
        if (args != null) {
            houseId = args.getInt("houseId", -1);
        }

        if (houseIds.contains(houseId)) {
            selected = houseIds.indexOf(houseId);
        } else if (houseNames.contains(name)) {
            selected = houseNames.indexOf(name);
        }
        houseList.setItemChecked(selected, true);
        selectedHouseId = houseIds.get(selected);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Only the add button is wired to this listener; it asks the setup flow to add a house.
        switch (v.getId()) {
            case R.id.btn_add:
                setupListener.onSetupAction(SetupListener.SetupAction.ADD_HOUSE);
                break;
        }
    }
}
