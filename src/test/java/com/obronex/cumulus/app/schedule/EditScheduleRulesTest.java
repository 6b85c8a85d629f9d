/*
 * Checks the day editor's tap rules on a 1600 by 2400 dp screen, with a fresh demo house started
 * before each test. Each test opens the Kitchen's week, zooms into Monday and taps through helpers
 * shared with EditScheduleActivityTest. It then reads the intervals as start-end minutes since
 * midnight, so the day ends at 1440. A plain tap adds an hour-long entry, as the 600-660 entry
 * shows.
 */
package com.obronex.cumulus.app.schedule;

import static com.obronex.cumulus.app.schedule.EditScheduleActivityTest.intervals;
import static com.obronex.cumulus.app.schedule.EditScheduleActivityTest.ok;
import static com.obronex.cumulus.app.schedule.EditScheduleActivityTest.open;
import static com.obronex.cumulus.app.schedule.EditScheduleActivityTest.tap;
import static com.obronex.cumulus.app.schedule.EditScheduleActivityTest.touch;
import static com.obronex.cumulus.app.schedule.EditScheduleActivityTest.zoomIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;

import com.obronex.smartapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dominion.mapping.Thermostat;
import app.lanvaza.ScheduleEditView;

/** The day editor's rules, on a screen wide enough for taps between the handles of neighbouring quarter hours. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h2400dp")
public class EditScheduleRulesTest {

    @Before
    public void setUp() throws Exception {
        DemoHouse.start();
    }

    @Test
    public void quarterHourCutStopsAtMidnightAndTapAtAnEntrysEndExtendsIt() {
        EditScheduleActivity activity = open("Kitchen");
        ScheduleEditView monday = zoomIn(activity, 0);
        // An hour from 1410 would pass midnight, so the new entry is cut to 1410-1440.
        tap(activity, monday, 1410);
        assertEquals("[360-480, 960-1350, 1410-1440]", intervals(monday.getModeScheduleList()));
        // A tap inside that entry, at 1425, moves its end back to the tapped quarter, giving
        // 1410-1425.
        tap(activity, monday, 1425);
        assertEquals("[360-480, 960-1350, 1410-1425]", intervals(monday.getModeScheduleList()));

        // Just outside the end handle's reach, nearest to the 08:00 quarter where 360-480 ends.
        touch(activity, monday, MotionEvent.ACTION_DOWN, 480, 28, 16);
        touch(activity, monday, MotionEvent.ACTION_UP, 480, 28, 16);
        // The tap extends the 360-480 entry by the same hour a new entry gets, to 540.
        assertEquals("[360-540, 960-1350, 1410-1425]", intervals(monday.getModeScheduleList()));
    }

    @Test
    public void tooCloseWarningComparesIntervalsInTimeOrder() {
        Thermostat kitchen = DemoHouse.room("Kitchen");
        // Forecast is switched on through the thermostat's control, and the demo runs 2000 ms so
        // the change is reported back before the editor opens, as the assertion after it confirms.
        kitchen.createControl().setForecastEnabled(true);
        DemoHouse.run(2000);
        EditScheduleActivity activity = open("Kitchen");
        assertTrue(kitchen.isForecastEnabled());

        ScheduleEditView monday = zoomIn(activity, 0);
        // The editor appends the new entry after the existing ones; once OK is pressed the stored
        // schedule is in time order and no dialog appears.
        tap(activity, monday, 600);
        assertEquals("[ModeSchedule{mode=AtHome, start=360, end=480}, ModeSchedule{mode=AtHome, start=960, end=1350},"
                + " ModeSchedule{mode=AtHome, start=600, end=660}]", monday.getModeScheduleList().toString());
        ok(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[360-480, 600-660, 960-1350]", intervals(kitchen.getSchedule().get(0)));

        // A further entry at 720 starts one hour after 600-660 ends; comparing the intervals in
        // time order finds these neighbours, and OK then shows the warning dialog.
        tap(activity, zoomIn(activity, 0), 720);
        ok(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void dayHoldsAtMostTheThermostatsIntervals() {
        EditScheduleActivity activity = open("Kitchen");
        ScheduleEditView monday = zoomIn(activity, 0);
        tap(activity, monday, 600);
        tap(activity, monday, 720);
        tap(activity, monday, 840);
        // Three taps add three hour-long entries, giving five in all.
        String five = "[360-480, 600-660, 720-780, 840-900, 960-1350]";
        assertEquals(five, intervals(monday.getModeScheduleList()));
        // With five entries, neither a tap in a free slot nor a tap inside 960-1350 changes the
        // list.
        tap(activity, monday, 1380);
        tap(activity, monday, 1140);
        assertEquals(five, intervals(monday.getModeScheduleList()));
    }
}
