/*
 * Lists setpoint temperatures in 0.5-degree steps for a ScrollSelectorView, with an empty null
 * entry at each end that renders as blank text. setTemperatureRange rebuilds the list and notifies
 * observers, indexOfTemperature maps a temperature to a selection index, and getView reuses rows
 * through a ViewHolder tag.
 */
package app.lanvaza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.util.ViewUtils;

public class TemperatureAdapter extends BaseAdapter {
    List<Double> temperatures = new ArrayList<Double>();
    private int textColorRes = -1;
    private final LayoutInflater inflater = (LayoutInflater) CumulusApplication.getInstance().getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);

    /**
     * Walks only the inner, non-padding entries and returns the index of the first one at or above
     * the desired value, minus one. For [null, 18, 18.5, 19, null], 18.5 gives 1, and a value
     * above 19 gives count - 1, here 4.
     */
    public int indexOfTemperature(double desiredTemperature) {
        final int count = getCount();
        for (int i = 1; i < (count - 1); i++) {
            final Double temperature = temperatures.get(i);
            if (temperature != null) {
                if (temperature >= desiredTemperature) {
                    return i - 1;
                }
            }
        }
        return count - 1;
    }

    public void setTextColor(int resource) {
        this.textColorRes = resource;
    }

    /**
     * Example: 18 to 19 builds [null, 18, 18.5, 19, null]; a lowest above highest leaves just the
     * two nulls.
     */
    public void setTemperatureRange(double lowest, double highest) {
        List<Double> temps = new ArrayList<Double>();
        temps.add(null);
        for (double temp=lowest; temp<=highest; temp+=0.5) {
            temps.add(temp);
        }
        temps.add(null);
        temperatures = temps;
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return temperatures.size();
    }

    @Override public Object getItem(int i) {
        if (i < temperatures.size()) {
            return temperatures.get(i);
        }
        return null;
    }

    @Override public long getItemId(int i) {
        return i;
    }

    @Override public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        View row = view;
        if (row == null) {
            row = inflater.inflate(R.layout.temperature_spinner_item, viewGroup, false);
            holder = new ViewHolder();
            row.setTag(holder);
            holder.text = (TextView)row.findViewById(android.R.id.text1);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        if (i < temperatures.size()) {
            final Double temperature = temperatures.get(i);
            if (temperature == null) {
                holder.text.setText("");
            } else {
                ViewUtils.setTemperatureText(holder.text, temperature);
            }
        }
        // -1 means no color was set, so the row keeps its layout's text color.
        if (textColorRes != -1) {
            holder.text.setTextColor(CumulusApplication.getInstance().getResources().getColor(textColorRes));
        }
        return row;
    }

    class ViewHolder {
        TextView text;
    }
}
