/*
 * Provides a fixed three-row spinner adapter whose middle row shows the placeholder text and whose
 * outer rows are blank. Rows are inflated with the application-wide context, and a recycled view
 * is reused only when its id matches the wrapper id.
 */
package app.lanvaza;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.smartapp.R;

public class TemperatureSpinnerAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final String placeholder;

    public TemperatureSpinnerAdapter() {
        // The default placeholder is "--".
        this("--");
    }

    public TemperatureSpinnerAdapter(String placeholderValue) {
        placeholder = placeholderValue;
        inflater = (LayoutInflater) CumulusApplication.getContext().getSystemService(Application.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public String getItem(int position) {
        // Position 1 returns the placeholder, and positions 0 and 2 return empty strings.
        return position == 1 ? placeholder : "";
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view whose root id differs is discarded and a new row is inflated instead.
        if (view == null || view.getId() != R.id.temperature_spinner_wrapper) {
            view = inflater.inflate(R.layout.temperature_spinner_item, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position));
        return view;
    }
}
