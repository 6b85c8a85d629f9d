/*
 * Lists the existing pairings so the user can pick one to remove. newInstance stores parallel name
 * and id arrays in the arguments. onCreateView builds one label per index, using the name or, if
 * the name is null, the id, and checks the first row. next maps the checked row back to its id
 * through the same index and passes it to onRemovePairing. It does not call the navigation
 * listener itself.
 */
package app.setup.phaseone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

import com.obronex.cumulus.app.firstuse.setup.SetupListener;
import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.List;

public class RemovePairingFragment extends BaseFragment implements NavigationListener {

    private NavigationListener listener;
    private SetupListener setupListener;
    private ListView pairingList;

    /**
     * Equal lengths are required because index i of each array describes the same pairing.
     */
    public static BaseFragment newInstance(String[] pairingNames, String[] pairingIds){
        if (pairingNames.length != pairingIds.length) {
            throw new IllegalArgumentException("Names and ids length must match");
        }

        Bundle args = new Bundle();
        args.putStringArray("pairingNames", pairingNames);
        // This key string has to be spelled the same here, in next and in onCreateView, or the ids
        // come back as null.
        args.putStringArray("paringIds", pairingIds);

        BaseFragment frag = new RemovePairingFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void goBack() {
        listener.goBack();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (NavigationListener) context;
            setupListener = (SetupListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CreateGroupListener");
        }
    }

    @Override
    public void next() {
        Bundle args = getArguments();
        String[] pairingIdArr = args.getStringArray("paringIds");

        // The checked position indexes the id array directly, because labels were built in the
        // same order as the ids.
        String pairingId = pairingIdArr[pairingList.getCheckedItemPosition()];
        setupListener.onRemovePairing(pairingId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_remove_pairing, container, false);

        List<String> pairingLabels = new ArrayList<>();
        Bundle args = getArguments();
        String[] pairingNameArr = args.getStringArray("pairingNames");
        String[] pairingIdArr = args.getStringArray("paringIds");
        // Both arrays must be present. The labels are built by walking the names and reading the
        // id at the same index.
        if(pairingNameArr == null || pairingIdArr == null){
            throw new NullPointerException("Names and ids must be supplied");
        }
        for (int i = 0; i < pairingNameArr.length; i++) {
            if (pairingNameArr[i] != null) {
                pairingLabels.add(pairingNameArr[i]);
            } else {
                pairingLabels.add(pairingIdArr[i]);
            }
        }

        ArrayAdapter pairingAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, pairingLabels);

        this.pairingList  = (ListView) v.findViewById(R.id.phone_list);
        this.pairingList.setAdapter(pairingAdapter);

        new BackPressHandler(v, this);

        // Pre-checks the first row so next has a position to use without a tap.
        this.pairingList.setItemChecked(0, true);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
