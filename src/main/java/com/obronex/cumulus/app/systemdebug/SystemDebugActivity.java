/*
 * Shows a read-only list of system information: build time, app version and this device's local
 * peer id. An ArrayAdapter picks one of three row layouts for each item. Debug builds also get an
 * options menu whose items switch gateway logging off or on and start a software update. The
 * action-bar home button closes the screen.
 */
package com.obronex.cumulus.app.systemdebug;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.cumulus.app.CumulusApplication;
import app.client.MdgProxy;
import app.dominion.mapping.RoomObserver;
import app.wifi.DeviceGateway;
import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.List;

//System information
public class SystemDebugActivity extends AppCompatActivity implements RoomObserver {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_edit_locations);
        setTitle(R.string.settings_system_information);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ListView listView = (ListView)findViewById(R.id.list);
        List<DebugInfoItem> items = new ArrayList<>();
        items.add(new DebugInfoItem(getString(R.string.settings_system_information_build_time), "2023-11-08T14:28Z", false, false));
        items.add(new DebugInfoItem(getString(R.string.settings_system_information_app_version), "1.2.7 (12417)", false, false));
        // The peer id is flagged large, so it uses the big name-value row; none of these items is
        // a header.
        items.add(new DebugInfoItem(getString(R.string.settings_peer_id), MdgProxy.getLocalId(), true, false));

        listView.setAdapter(new DebugInfoAdapter(items));
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();

        // Release builds inflate no menu items but still return true.
        if (CumulusApplication.isDebugBuild()) {
            inflater.inflate(R.menu.menu_debuglog, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_disablelogging:
                DeviceGateway.setLogging(-1);
                return true;
            case R.id.action_enablelogging:
                DeviceGateway.setLogging(60);
                return true;
            case R.id.action_updatesoftware:
                DeviceGateway.startSoftwareUpdate();
                return true;
            // Reachable because onCreate enables the up button in the action bar; it simply
            // finishes the activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keeps its own reference to the item list so that getView can read items by position
     * directly.
     */
    public class DebugInfoAdapter extends ArrayAdapter<DebugInfoItem> {

        private final List<DebugInfoItem> items;

        public DebugInfoAdapter(List<DebugInfoItem> items) {
            super(SystemDebugActivity.this, R.layout.settings_list_item, items);
            this.items = items;
        }

        @Override
        public int getViewTypeCount(){
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position).isHeader()){
                return 0;
            }
            else if (getItem(position).isLarge()){
                return 2;
            }
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("SystemDebugActivity", "getView: " + position);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            DebugInfoItem item = items.get(position);
            switch (getItemViewType(position)) {
                case 0:
                    convertView = inflater.inflate(R.layout.settings_group_item, parent, false);
                    TextView textView = (TextView)convertView.findViewById(R.id.textView);
                    textView.setText(item.getName());
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.settings_list_item_name_value, parent, false);
                    ((TextView)convertView.findViewById(R.id.textName)).setText(item.getName());
                    ((TextView)convertView.findViewById(R.id.textValue)).setText(item.getValue());
                    break;
                case 2:
                    convertView = inflater.inflate(R.layout.settings_list_item_name_value_big, parent, false);
                    ((TextView)convertView.findViewById(R.id.textName)).setText(item.getName());
                    ((TextView)convertView.findViewById(R.id.textValue)).setText(item.getValue());
                    break;
            }

            return convertView;
        }
    }

    /**
     * Holds the data for one row. The constructor takes isLarge before isHeader, the reverse of
     * the field order, so callers must pass them in that order.
     */
    public class DebugInfoItem {

        private String name;
        private String value;
        private boolean isHeader;
        private boolean isLarge;

        public DebugInfoItem(String name, String value, boolean isLarge, boolean isHeader) {
            this.name = name;
            this.value = value;
            this.isHeader = isHeader;
            this.isLarge = isLarge;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public boolean isLarge() { return isLarge; }
        public boolean isHeader() { return isHeader; }
    }
}
