/*
 * A wizard step that acts as its own bar listener and forwards navigation to the host activity.
 * The host must implement NavigationListener, and for the receiving flow also PairingCallbacks.
 * onCreateView sets up the layout once from the arguments, showing either the given code or the
 * input field, never both. next reads the field, checks it and stores it on the host before
 * navigating, while goBack always delegates.
 */
package pairing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

/**
 * The OTP step of both share wizards. With an "otp" argument (sending phone) it shows that code
 * and only back is offered; without one (receiving phone) the user types the code, and next
 * hands a typed code to the host before moving on; an empty one is refused with a toast.
 */
public class OtpFragment extends BaseFragment implements NavigationListener {

    private NavigationListener listener;
    private EditText otpField;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs at attach time, so a host without NavigationListener fails with
        // ClassCastException before any view is built.
        listener = (NavigationListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_otp, container, false);
        // The bar gets this fragment as its listener, so its actions reach next and goBack below
        // and the empty check runs before the host is involved.
        BackPressHandler bar = new BackPressHandler(view, this);
        TextView header = (TextView) view.findViewById(R.id.header_text);
        TextView otpText = (TextView) view.findViewById(R.id.otp_text);
        otpField = (EditText) view.findViewById(R.id.otp_field);

        // A missing arguments bundle is treated like a missing code, which gives the receiving
        // layout.
        String otp = getArguments() == null ? null : getArguments().getString("otp");
        if (otp != null) {
            header.setText(R.string.share_house_send_otp_text);
            otpText.setText(otp);
            otpField.setVisibility(View.GONE);
            bar.setNextVisible(false);
        } else {
            header.setText(R.string.share_house_receive_otp_header);
            otpText.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void next() {
        // trim drops surrounding whitespace, so a field of only spaces counts as empty.
        String otp = otpField.getText().toString().trim();
        if (otp.isEmpty()) {
            Toast.makeText(getActivity(), R.string.share_house_receive_otp_required, Toast.LENGTH_SHORT).show();
            return;
        }
        ((PairingCallbacks) listener).setOtp(otp);
        // The code is stored on the host before navigating, so the next step can use it. The host
        // must also implement PairingCallbacks, or the cast above throws ClassCastException.
        listener.next();
    }

    @Override
    public void goBack() {
        listener.goBack();
    }
}
