/*
 * A single-checkbox wizard step that acts as its own bar listener, with a host that must implement
 * WizardListener. next reports the checkbox state to the host instead of navigating itself, and
 * goBack delegates straight to the host.
 */
package sharing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

/**
 * Share wizard: the user chooses whether the receiving phone may manage the house's paired
 * phones; next hands the choice to the host.
 */
public class UserPrivilegesFragment extends BaseFragment implements NavigationListener {

    private WizardListener listener;
    private CheckBox editUsers;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs at attach time, so a host without WizardListener throws ClassCastException
        // before the view exists.
        listener = (WizardListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_privileges, container, false);
        new BackPressHandler(view, this);
        editUsers = (CheckBox) view.findViewById(R.id.edit_users);
        return view;
    }

    @Override
    public void next() {
        // No listener.next call follows, unlike OtpFragment, so moving the wizard on is left to
        // the host's setEditUsers.
        listener.setEditUsers(editUsers.isChecked());
    }

    @Override
    public void goBack() {
        listener.goBack();
    }
}
