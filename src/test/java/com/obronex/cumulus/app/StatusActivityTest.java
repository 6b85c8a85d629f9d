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
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.client.DominionDemoClient;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {

    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void demoIsOkUntilARoomLosesItsConnection() {
        Robolectric.buildActivity(FirstUseActivity.class).setup().get().findViewById(R.id.demo).performClick();
        run(3);

        StatusActivity status = Robolectric.setupActivity(StatusActivity.class);
        run(1);
        ListView list = (ListView) status.findViewById(R.id.status_list);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, status.findViewById(R.id.status_everything_ok).getVisibility());

        // The kitchen thermostat goes off line: the demo no longer answers for it.
        DominionDemoClient demo = DominionDemoClient.getInstance();
        ((Map<?, ?>) ReflectionHelpers.getField(demo, "registers")).remove("PEER_ID_2");
        ((Map<?, ?>) ReflectionHelpers.getField(demo, "peers")).remove("PEER_ID_2");
        run(30);
        System.out.println("DBG connected=" + app.client.ConnectManager.getInstance().isPeerConnected("PEER_ID_2") + " ready=" + app.client.ConnectManager.getInstance().isPeerReady("PEER_ID_2") + " entries=" + app.dominion.mapping.HeatingController.getInstance().getEntries().size());

        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("Kitchen", text(list.getChildAt(0), R.id.header_text));
        assertEquals(status.getString(R.string.system_status_lost_connection_header), text(list.getChildAt(1), R.id.item_title));
        assertEquals(status.getString(R.string.system_status_lost_connection_description), text(list.getChildAt(1), R.id.item_subtitle));
        assertEquals(View.GONE, status.findViewById(R.id.status_everything_ok).getVisibility());
    }
}
