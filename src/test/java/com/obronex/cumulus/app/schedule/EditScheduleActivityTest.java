/*
 * Robolectric tests, on a fixed 360x800dp screen, that drive the weekly schedule editor of the
 * demo thermostats. Each test starts from DemoHouse.start, opens the editor through open, finds
 * day views inside middleView with day, and sends synthetic touches at clock-face positions
 * computed by touch. The tests compare each day's intervals, as sorted "start-end" minute strings,
 * with the view and with the thermostat's own schedule once ok has saved. The screen controller is
 * kept in a static field so a test can pause and resume it.
 */
package com.obronex.cumulus.app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.smartapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dominion.mapping.ControlSource;
import app.dominion.mapping.ModeSchedule;
import app.lanvaza.ScheduleEditView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class EditScheduleActivityTest {

    /**
     * Monday's intervals in minutes of the day, sorted: 360-480 is 06:00 to 08:00 and 960-1350 is
     * 16:00 to 22:30.
     */
    static final String MONDAY = "[360-480, 960-1350]";

    @Before
    public void setUp() throws Exception {
        DemoHouse.start();
    }

    /** The last screen that open started, to pause and resume it. */
    static ActivityController<EditScheduleActivity> screen;

    static EditScheduleActivity open(String room) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditScheduleActivity.class);
        EditScheduleActivity.putRoomId(intent, DemoHouse.room(room).getId());
        screen = Robolectric.buildActivity(EditScheduleActivity.class, intent).setup().visible();
        DemoHouse.run(100);
        return screen.get();
    }

    /**
     * Searches each layer group of middleView for the ScheduleEditView showing weekDay, and fails
     * the test if none matches. Every child of a layer is cast to ScheduleEditView.
     */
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

    /** Taps a day of the week and waits for it to zoom in; then draws it, as the screen would. */
    static ScheduleEditView zoomIn(EditScheduleActivity activity, int weekDay) {
        day(activity, weekDay).performClick();
        // Two seconds let the zoom finish before the view is looked up again and drawn.
        DemoHouse.run(2000);
        ScheduleEditView view = day(activity, weekDay);
        // Drawing into an offscreen bitmap of the view's size runs its draw pass, as the screen's
        // own frame would.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    static String intervals(List<ModeSchedule> list) {
        List<ModeSchedule> sorted = new ArrayList<>(list);
        // Sorting a copy makes the string independent of list order and leaves the view's list
        // unchanged.
        Collections.sort(sorted);
        List<String> texts = new ArrayList<>();
        for (ModeSchedule m : sorted) texts.add(m.getStart() + "-" + m.getEnd());
        return texts.toString();
    }

    /**
     * A touch on the day's clock face at the minute, moved out from the ring by out and clockwise
     * along it by along (pixels), dispatched to the glass pane that holds the days.
     */
    static void touch(EditScheduleActivity activity, ScheduleEditView day, int action, int minute, float out, float along) {
        // Minute 0 is at the top and the angle grows clockwise, a full turn every 1440 minutes:
        // minute 360 is at three o'clock and minute 720 at the bottom.
        double angle = minute * 2 * Math.PI / 1440;
        float r = (int) (day.getWidth() * 0.8 / 2) + out;
        // along moves along the tangent to the ring. At minute 360, for example, x is the centre
        // plus r and y is the centre plus along.
        float x = day.getX() + day.getWidth() / 2 + (float) (Math.sin(angle) * r + Math.cos(angle) * along);
        float y = day.getY() + day.getHeight() / 2 + (float) (-Math.cos(angle) * r + Math.sin(angle) * along);
        long t = SystemClock.uptimeMillis();
        activity.findViewById(R.id.middleView).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(EditScheduleActivity activity, ScheduleEditView day, int minute) {
        touch(activity, day, MotionEvent.ACTION_DOWN, minute, 0, 0);
        touch(activity, day, MotionEvent.ACTION_UP, minute, 0, 0);
        DemoHouse.run(100);
    }

    static void ok(EditScheduleActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        DemoHouse.run(3000);
    }

    @Test
    public void editsMondayThenCopiesItToTuesdayAndWednesday() {
        EditScheduleActivity activity = open("Kitchen");
        assertEquals(MONDAY, intervals(day(activity, 0).getModeScheduleList()));
        ScheduleEditView monday = zoomIn(activity, 0);
        assertEquals(activity.getString(R.string.schedule_monday) + " " + activity.getString(R.string.schedule_daily_schedule),
                ((TextView) activity.findViewById(R.id.textView)).getText().toString());

        // Dragging the 480 end to 540 stretches 360-480 into 360-540, and the tap at 720 adds
        // 720-780, which gives the edited value below.
        touch(activity, monday, MotionEvent.ACTION_DOWN, 480, 0, 0);
        touch(activity, monday, MotionEvent.ACTION_MOVE, 510, 0, 0);
        touch(activity, monday, MotionEvent.ACTION_MOVE, 540, 0, 0);
        touch(activity, monday, MotionEvent.ACTION_UP, 540, 0, 0);
        tap(activity, monday, 720);
        String edited = "[360-540, 720-780, 960-1350]";
        assertEquals(edited, intervals(monday.getModeScheduleList()));
        ok(activity);

        zoomIn(activity, 0);
        View copy = activity.findViewById(R.id.button);
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1,1) on the copy button is enough to switch the screen into
        // copy mode.
        copy.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        DemoHouse.run(2000);
        assertEquals(activity.getString(R.string.schedule_choose_copy), ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        day(activity, 1).performClick();
        day(activity, 2).performClick();
        ok(activity);

        for (int d = 0; d < 7; d++) {
            // Days 0 to 2 carry the edited Monday, days 3 and 4 keep Monday's original, and days 5
            // and 6 keep 420-1365.
            String expected = d < 3 ? edited : d < 5 ? MONDAY : "[420-1365]";
            assertEquals(expected, intervals(day(activity, d).getModeScheduleList()));
            assertEquals(expected, intervals(DemoHouse.room("Kitchen").getSchedule().get(d)));
        }
    }

    @Test
    public void manualModeGreysTheWeekAndBlocksEditing() {
        EditScheduleActivity activity = open("Conservatory");
        activity.findViewById(R.id.switch1).performClick();
        DemoHouse.run(3000);
        assertEquals(ControlSource.Manual, DemoHouse.room("Conservatory").getControlSource());
        for (int d = 0; d < 7; d++) {
            assertTrue(day(activity, d).isCopyDestUnselected());
        }
        String title = activity.getString(R.string.schedule_disable_manual_to_edit);
        assertEquals(title, ((TextView) activity.findViewById(R.id.textView)).getText().toString());

        ScheduleEditView monday = day(activity, 0);
        // Moving in by 0.4 of the width cancels the ring radius of about 0.4 of the width, so the
        // touch lands near Monday's centre, which would zoom it if editing were allowed.
        touch(activity, monday, MotionEvent.ACTION_DOWN, 0, -monday.getWidth() * 0.4f, 0);
        touch(activity, monday, MotionEvent.ACTION_UP, 0, -monday.getWidth() * 0.4f, 0);
        DemoHouse.run(2000);
        assertEquals(title, ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        // An unchanged width shows that Monday did not zoom.
        assertEquals(monday.getWidth(), day(activity, 0).getWidth());

        // The manual-mode greying and title must survive a pause and resume.
        screen.pause().resume();
        assertTrue(!activity.isFinishing());
        assertTrue(day(activity, 0).isCopyDestUnselected());
        assertEquals(title, ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void leavingAChangedDayAsksWhetherToSave() {
        EditScheduleActivity activity = open("Kitchen");
        ScheduleEditView monday = zoomIn(activity, 0);
        tap(activity, monday, 720);
        activity.onBackPressed();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.schedule_back_dialog_title), shadowOf(dialog).getTitle().toString());
        // The negative answer throws the change away, so Monday returns to its saved intervals and
        // the weekly title.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        DemoHouse.run(2000);
        assertEquals(MONDAY, intervals(day(activity, 0).getModeScheduleList()));
        assertEquals(activity.getString(R.string.schedule_weekly_schedule), ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }
}
