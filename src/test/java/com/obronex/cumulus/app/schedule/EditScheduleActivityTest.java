package com.obronex.cumulus.app.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.obronex.smartapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import app.lanvaza.ScheduleEditView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class EditScheduleActivityTest {

    @Before
    public void setUp() throws Exception {
        DemoHouse.start();
    }

    private static EditScheduleActivity open(String room) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditScheduleActivity.class);
        EditScheduleActivity.putRoomId(intent, DemoHouse.room(room).getId());
        EditScheduleActivity activity = Robolectric.buildActivity(EditScheduleActivity.class, intent).setup().visible().get();
        DemoHouse.run(100);
        return activity;
    }

    static ScheduleEditView day(EditScheduleActivity activity, int weekDay) {
        ViewGroup pane = activity.findViewById(R.id.middleView);
        for (int layer = 0; layer < pane.getChildCount(); layer++) {
            ViewGroup g = (ViewGroup) pane.getChildAt(layer);
            for (int i = 0; i < g.getChildCount(); i++) {
                if (((ScheduleEditView) g.getChildAt(i)).getWeekDay() == weekDay) return (ScheduleEditView) g.getChildAt(i);
            }
        }
        throw new AssertionError(weekDay);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void probe() throws Exception {
        EditScheduleActivity a = open("Kitchen");
        ScheduleEditView mon = day(a, 0);
        System.out.println("PROBE w=" + mon.getWidth() + " r=" + field(mon, "clockRadius") + " list=" + mon.getModeScheduleList());
        mon.performClick();
        DemoHouse.run(2000);
        mon = day(a, 0);
        System.out.println("PROBE w=" + mon.getWidth() + " r=" + field(mon, "clockRadius") + " x=" + mon.getX() + " parent=" + mon.getParent() + " state=" + field(a, "screenState"));
    }
}
