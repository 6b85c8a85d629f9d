/*
 * Shows a two-choice setup screen and turns a tap on either button into a RESTART or CONTINUE step
 * action for the hosting context. onAttach binds that context as the SetupStepListener before
 * onCreateView wires both buttons to this fragment's onClick, which tells the two apart by view
 * id.
 */
package app.melreto.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.SetupStepListener;
import com.obronex.smartapp.R;
import androidx.fragment.app.Fragment;

public class ContinueOrRestartFragment extends Fragment implements View.OnClickListener {

    private View restartView;
    private View continueView;

    private SetupStepListener technicianListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement SetupStepListener fails here, when the fragment is
            // attached, rather than on the first click.
            technicianListener = (SetupStepListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TechnicianListener");
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public void onClick(View v) {
        // A view whose id matches neither button falls through, and no action is sent.
        if (v.getId() == restartView.getId()) {
            technicianListener.onStepAction(SetupStepListener.StepAction.RESTART);
        } else if (v.getId() == continueView.getId()) {
            technicianListener.onStepAction(SetupStepListener.StepAction.CONTINUE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_continue_or_restart, container, false);
        restartView = view.findViewById(R.id.restart_button);
        restartView.setOnClickListener(this);
        continueView = view.findViewById(R.id.continue_button);
        continueView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
