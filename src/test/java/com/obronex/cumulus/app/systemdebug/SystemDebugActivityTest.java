/*
 * Checks that the system debug screen lists exactly three name/value rows in order: build time,
 * app version, and the local peer id that MdgProxy reports.
 */
package com.obronex.cumulus.app.systemdebug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.obronex.smartapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.client.MdgProxy;

@RunWith(RobolectricTestRunner.class)
public class SystemDebugActivityTest {

    @Test
    public void showsBuildTimeVersionAndPeerId() {
        SystemDebugActivity activity = Robolectric.setupActivity(SystemDebugActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        shadowOf(list).populateItems();

        // The count holds only after populateItems has made the ListView build its rows; adding a
        // row to the screen breaks it.
        assertEquals(3, list.getChildCount());
        // Build time and version are literal strings, so they must be updated whenever the build's
        // values change; the peer id is read live from MdgProxy.
        String[][] expected = {
                {activity.getString(R.string.settings_system_information_build_time), "2023-11-08T14:28Z"},
                {activity.getString(R.string.settings_system_information_app_version), "1.2.7 (12417)"},
                {activity.getString(R.string.settings_peer_id), MdgProxy.getLocalId()}};
        for (int i = 0; i < expected.length; i++) {
            // Row i must hold its label in the textName view and its value in the textValue view.
            assertEquals(expected[i][0], ((TextView) list.getChildAt(i).findViewById(R.id.textName)).getText().toString());
            assertEquals(expected[i][1], ((TextView) list.getChildAt(i).findViewById(R.id.textValue)).getText().toString());
        }
    }
}
