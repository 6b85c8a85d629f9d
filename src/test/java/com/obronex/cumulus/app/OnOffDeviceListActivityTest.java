/*
 * Checks the on/off device screens against demo data. The first-use demo click loads the demo
 * state, the device list then shows the demo's two devices, and clicking one starts the
 * information screen for it. The started intent is fed into a new information activity, and its
 * fields are either compared with fixed demo values or only required to be non-empty.
 */
package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.smartapp.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnOffDeviceListActivityTest {

    /**
     * Takes any activity, since it reads the information screen.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void demoListsSwitchAndLampAndShowsTheirInformation() {
        Robolectric.buildActivity(FirstUseActivity.class).setup().get().findViewById(R.id.demo).performClick();
        // The click only records an intent; three seconds of looper time let the demo load before
        // the list opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        OnOffDeviceListActivity list = Robolectric.setupActivity(OnOffDeviceListActivity.class);
        ListView listView = (ListView) list.findViewById(R.id.list);
        // populateItems makes the shadow list lay out its rows, so getChildAt can reach them.
        shadowOf(listView).populateItems();
        assertEquals(2, listView.getChildCount());
        assertEquals("Outdoor lights", ((TextView) listView.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("Entrance lamp", ((TextView) listView.getChildAt(1).findViewById(R.id.textView)).getText().toString());

        shadowOf(listView).performItemClick(1);
        Intent open = shadowOf(list).getNextStartedActivity();
        OnOffDeviceMoreInformationActivity info =
                Robolectric.buildActivity(OnOffDeviceMoreInformationActivity.class, open).setup().get();
        assertEquals("Entrance lamp", info.getTitle().toString());
        // Signal, time and wattage are only required to be present; this test does not pin their
        // values.
        assertFalse(text(info, R.id.wifi_signal_strength_value).isEmpty());
        assertFalse(text(info, R.id.time_value).isEmpty());
        assertFalse(text(info, R.id.wattage_value).isEmpty());
        assertEquals("06:00-08:00, 16:00-22:30", text(info, R.id.scheduele_monday_value));
        assertEquals("00-29 19:23", text(info, R.id.relay_time_value));
        assertEquals("741", text(info, R.id.relay_shifts_value));
        assertFalse(text(info, R.id.operation_time_value).isEmpty());
    }
}
