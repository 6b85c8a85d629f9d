/*
 * Tests the schedule overview on a 360 by 800 dp screen against the demo house. The normal list
 * shows each zone as a header row with all its rooms joined on one row. Tapping a row opens the
 * week editor for a room. In edit mode, rooms are dragged between zones and reordered, and the
 * order is kept after OK. The helpers read each adapter row's text by walking its views and feed
 * the list synthetic touch events. Every UI step is followed by DemoHouse.run so that the demo's
 * replies arrive before anything is asserted.
 */
package com.obronex.cumulus.app.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.smartapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.dominion.mapping.HouseManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScheduleActivityTest {

    @Before
    public void setUp() throws Exception {
        DemoHouse.start();
    }

    private static ScheduleActivity open() {
        // The 100 ms of demo time lets the room list fill before a test reads it.
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().visible().get();
        DemoHouse.run(100);
        return activity;
    }

    private static ListView shownList(ScheduleActivity activity) {
        // The list shown is the first child of glassPane; edit mode puts a different list there,
        // so callers fetch it again after switching.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.glassPane)).getChildAt(0);
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        // Rows come from the adapter rather than from the list's children, so rows scrolled off
        // screen are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    private static String texts(View v) {
        // Depth first: a TextView gives its text, a group joins its non-empty child texts with
        // "+", and any other view gives an empty string. A zone row therefore reads "Living
        // room+Kitchen+Dining room".
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) b.append(b.length() > 0 ? "+" : "").append(t);
            }
        }
        return b.toString();
    }

    @Test
    public void listsLivingRowAndOtherZonesRoomsAndOpensTheirWeek() {
        ScheduleActivity activity = open();
        ListView list = shownList(activity);
        assertEquals("[Living zone, Living room+Kitchen+Dining room, Individual rooms, Conservatory, Master bedroom,"
                + " Outdoor lights, Entrance lamp]", rows(list).toString());

        // Position 1 is the Living zone's joined row, and it opens the week of Living room, the
        // first of its rooms.
        list.performItemClick(null, 1, 0);
        Intent week = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditScheduleActivity.class.getName(), week.getComponent().getClassName());
        assertEquals(DemoHouse.room("Living room").getId(), week.getIntExtra("individualroomid", -1));

        // Position 3 is Conservatory, a single room under Individual rooms, so its own id is sent.
        list.performItemClick(null, 3, 0);
        assertEquals(DemoHouse.room("Conservatory").getId(), shadowOf(activity).getNextStartedActivity().getIntExtra("individualroomid", -1));
    }

    /** Drags the row at from by its handle until it lies over the row at to. */
    private static void drag(ListView list, int from, int to) {
        // Adapter positions become child indexes by subtracting the first visible position, so
        // both rows must be on screen.
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        View handle = row.findViewById(R.id.drag_handle);
        // The row's offset is added to the handle's offset inside the row, which gives list
        // coordinates as long as the handle's parent is the row.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        float toY = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, a move halfway, a move onto the target's centre, then up, 50 ms apart with one
        // shared down time; 100 ms of demo time then lets the drop apply.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + toY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
        DemoHouse.run(100);
    }

    @Test
    public void editModeMovesRoomsBetweenZonesAndReordersThem() {
        ScheduleActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        DemoHouse.run(100);
        ListView dragList = shownList(activity);
        assertEquals("[Living zone, Living room, Kitchen, Dining room, Individual rooms, Conservatory, Master bedroom,"
                + " Outdoor lights, Entrance lamp]", rows(dragList).toString());

        // Conservatory (5) dropped on the Individual rooms header (4) joins the Living zone, which
        // makes Entrance lamp position 8 and Master bedroom position 6. Dropping 8 on 6 then puts
        // Entrance lamp first among the individual rooms.
        drag(dragList, 5, 4);
        drag(dragList, 8, 6);
        assertEquals("[Living zone, Living room, Kitchen, Dining room, Conservatory, Individual rooms, Entrance lamp,"
                + " Master bedroom, Outdoor lights]", rows(dragList).toString());
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        // After OK, 3000 ms lets the demo store the new zones and order, which a freshly opened
        // screen then shows.
        DemoHouse.run(3000);
        activity.finish();

        assertEquals("[Living zone, Living room+Kitchen+Dining room+Conservatory, Individual rooms, Entrance lamp,"
                + " Master bedroom, Outdoor lights]", rows(shownList(open())).toString());

        // The demo thermostat reports the zone it was given when the house is connected again.
        HouseManager.getInstance().clearSelection();
        // Reconnecting takes demo time before the zone is read back from the thermostat.
        DemoHouse.run(3000);
        assertEquals("Living", DemoHouse.room("Conservatory").getZone());
    }
}
