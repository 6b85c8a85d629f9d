/*
 * Checks that the status screen's alarm list follows a thermostat alarm set through the device
 * gateway, both while the screen is open and while it is paused. Each alarm change travels from a
 * byte property on the gateway, through a HeatingController refresh, into the screen's list. So
 * every change is followed by looper time, then a refresh, then more time before anything is read.
 * An empty list goes with the everything-ok view; one alarm gives a room header row followed by
 * one alarm row.
 */
package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.smartapp.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.PropertyId;
import app.wifi.DeviceGateway;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {

    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void demoIsOkUntilARoomReportsAnAlarm() {
        Robolectric.buildActivity(FirstUseActivity.class).setup().get().findViewById(R.id.demo).performClick();
        run(3);

        // The controller is kept so the screen can be paused and resumed later in the test.
        ActivityController<StatusActivity> controller = Robolectric.buildActivity(StatusActivity.class).setup();
        StatusActivity status = controller.get();
        run(1);
        ListView list = (ListView) status.findViewById(R.id.status_list);
        // With the demo free of alarms, the list is empty and the everything-ok view is shown.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, status.findViewById(R.id.status_everything_ok).getVisibility());

        // The kitchen thermostat reports a disconnected sensor; the open list updates on the
        // controller's next refresh (the main screen asks for one on every resume).
        DeviceGateway.getInstance().setByteProperty("PEER_ID_2", DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_ALARM_INFO, (byte) 1);
        // Three seconds let the gateway change settle before the refresh that carries it to the
        // list.
        run(3);
        HeatingController.getInstance().refresh();
        run(1);
        // Lays out the list's rows so the header and alarm row can be read by index.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("Kitchen", text(list.getChildAt(0), R.id.header_text));
        assertEquals(status.getString(R.string.system_status_alarm_disconnected_header), text(list.getChildAt(1), R.id.item_title));
        assertEquals(status.getString(R.string.system_status_alarm_disconnected_description), text(list.getChildAt(1), R.id.item_subtitle));
        assertEquals(View.GONE, status.findViewById(R.id.status_everything_ok).getVisibility());

        // The sensor comes back while the screen is paused: the list catches up on resume.
        controller.pause();
        DeviceGateway.getInstance().setByteProperty("PEER_ID_2", DominionDeviceType.DOMINION_SYSTEM, PropertyId.SYSTEM_ALARM_INFO, (byte) 0);
        run(3);
        HeatingController.getInstance().refresh();
        run(1);
        controller.resume();
        // After resume only the adapter count is checked; the rows are not laid out again.
        assertEquals(0, list.getAdapter().getCount());
    }
}
