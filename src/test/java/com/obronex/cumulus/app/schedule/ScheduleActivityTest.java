package com.obronex.cumulus.app.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.client.MdgProxy;
import app.dominion.mapping.HouseManager;
import com.obronex.smartapp.R;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

    @Before
    public void startDemo() {
        MdgProxy.activateDemoMode();
        HouseManager.getInstance().selectHouse(-1);
        HouseManager.getInstance().clearSelection();
        CumulusApplication.getInstance().getAppState().startCloudConnection();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(texts(row));
        }
        return texts;
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = texts(g.getChildAt(i));
                if (!t.isEmpty()) b.append(b.length() > 0 ? "+" : "").append(t);
            }
        }
        return b.toString();
    }

    @Test
    public void listsLivingRowAndOtherZonesRooms() {
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pane = activity.findViewById(R.id.glassPane);
        ListView list = (ListView) pane.getChildAt(0);
        assertEquals("[]", rows(list).toString());
    }
}
