/*
 * Shows an error screen built only from resource ids and a flag that newInstance stores in the
 * arguments, so a recreated fragment rebuilds the same screen. onCreateView reads them back,
 * always shows the header, and shows the image only when one is given. The bar is wired to the
 * host activity, which must implement NavigationListener, or the cast throws.
 */
package wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.smartapp.R;

import app.setup.listeners.BackPressHandler;
import app.setup.listeners.NavigationListener;
import app.ui.base.BaseFragment;

/**
 * A wizard's error screen: header, text, an optional image (0: none) and, when retry is offered,
 * the next button. Its bar drives the host activity.
 */
public class ErrorFragment extends BaseFragment {

    /**
     * Use this factory, not the plain constructor: onCreateView reads all four keys from
     * getArguments without a null check.
     */
    public static ErrorFragment newInstance(int headerRes, int textRes, int imageRes, boolean showNext) {
        Bundle args = new Bundle();
        args.putInt("headerRes", headerRes);
        args.putInt("textRes", textRes);
        args.putInt("imageRes", imageRes);
        args.putBoolean("showNext", showNext);
        ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.fragment_wizard_message, container, false);
        TextView header = (TextView) view.findViewById(R.id.header_text);
        header.setText(args.getInt("headerRes"));
        header.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.text)).setText(args.getInt("textRes"));
        // 0 is never a valid resource id, so it means no image, and the image view keeps the
        // visibility its layout gives it.
        if (args.getInt("imageRes") != 0) {
            ImageView image = (ImageView) view.findViewById(R.id.image);
            image.setImageResource(args.getInt("imageRes"));
            image.setVisibility(View.VISIBLE);
        }
        // The bar talks straight to the activity, so retry and back are handled there; next shows
        // only when showNext was true.
        new BackPressHandler(view, (NavigationListener) getActivity()).setNextVisible(args.getBoolean("showNext"));
        return view;
    }
}
