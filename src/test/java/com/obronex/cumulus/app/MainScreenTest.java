/*
 * Drives the main screen under Robolectric on the demo house, checking both the views and the
 * heating singletons (HeatingController, HouseManager) that each tap reaches. Each test taps the
 * first-use screen's demo button and opens the main screen from the intent that click recorded. It
 * then taps mode buttons, overlays and menus. Time moves only when run idles the main looper, so
 * every tap is followed by a few simulated seconds before anything is read. screenshot renders the
 * whole window to a PNG under target/screens, and drag turns a value picker by whole rows and lets
 * it settle.
 */
package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.smartapp.R;

import app.dominion.mapping.HeatingController;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import java.util.Calendar;
import com.obronex.cumulus.app.schedule.ScheduleActivity;
import com.obronex.cumulus.app.settings.SettingsActivity;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.shared.view.ScrollSelectorView;
import com.squareup.timessquare.CalendarPickerView;
import app.client.MdgProxy;
import app.db.HomeDatabase;
import app.dominion.mapping.ControlMode;
import app.dominion.mapping.ControlSource;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Thermostat;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.AdapterView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import app.circle.CircleState;
import app.schedule.QuarterHourSlot;
import com.obronex.shared.view.mainscreencircle.ScheduleCircleView;
import com.obronex.shared.view.mainscreencircle.ScheduleMode;

/**
 * Fixed screen qualifiers and native graphics keep the layout size and drawn pixels the same on
 * every run, which the screenshots and the blur pixel check rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    /**
     * Advances the main looper's clock by the given seconds, running every message and delayed
     * post due in that span; nothing the app schedules runs unless a test calls this.
     */
    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The last main screen that startDemo opened, to pause and resume it. */
    private static ActivityController<MainActivity> screen;

    /** Welcome > Demo, then the main screen it opens, settled on the demo house. */
    private static MainActivity startDemo() {
        // setup() takes the welcome screen through create, start, resume and visible, so its
        // buttons can be clicked.
        FirstUseActivity welcome = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        welcome.findViewById(R.id.demo).performClick();
        // The click only records the intent and Robolectric starts nothing, so the test builds the
        // next screen from this intent itself.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Kept in the static field so a test can later pause and resume this same screen.
        screen = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Five seconds let the demo house load and the screen settle before any assertion.
        run(5);
        return screen.get();
    }

    /**
     * Casts without a check: the id must name a TextView or the cast throws.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Robolectric never draws a frame, so view animations would be drawn at time 0.
        Object attachInfo = field(View.class, "mAttachInfo").get(root);
        // Both fields are private framework fields reached by reflection, so a renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        field(attachInfo.getClass(), "mDrawingTime").setLong(attachInfo, SystemClock.uptimeMillis());
        // The bitmap takes the decor view's laid-out size, so the window must already be laid out;
        // a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists; the result is ignored, and the
        // write below fails only if the folder is truly missing.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Returns a field declared by exactly this class, not an inherited one, made accessible for
     * reads and writes.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void demoStartShowsHouseModeAndCircle() throws Exception {
        MainActivity main = startDemo();
        assertEquals("Demo", text(main, R.id.main_screen_system_name));
        String mode = text(main, R.id.schedule_centerframe_title);
        // The demo house may start in either mode, so both titles are accepted.
        assertTrue(mode, mode.equals("At home") || mode.equals("Away"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.schedule_centerframe_title).getVisibility());
        assertTrue(main.findViewById(R.id.btn_mode_home).isEnabled());
        // The alert button is expected to be shown exactly when the controller holds at least one
        // entry, and gone otherwise.
        assertEquals(HeatingController.getInstance().getEntryCount() > 0 ? View.VISIBLE : View.GONE,
                main.findViewById(R.id.main_menu_button_alert).getVisibility());
        screenshot(main, "main-screen.png");
    }

    /**
     * Searches the selected house's thermostats by name; an absent name fails the test with that
     * name as the message rather than returning null.
     */
    private static Thermostat room(String name) {
        for (Thermostat t : HouseManager.getInstance().getSelectedHouse().getThermostatsSorted()) {
            if (t.getName().equals(name)) return t;
        }
        throw new AssertionError(name);
    }

    /** Drags a value picker by whole rows; it reports the row in its middle once the scroll settles. */
    private static void drag(ScrollSelectorView selector, int rows) {
        // Reporting a touch scroll before the moves and idle after them frames the moves as one
        // drag, so the picker settles on a row at the end.
        selector.onScrollStateChanged(selector, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        for (int i = 0; i < Math.abs(rows); i++) {
            // One step is the first child's height plus the divider; rows = -3 gives signum -1, so
            // three such steps scroll upward. Every row must share the first child's height for
            // the count to hold.
            selector.scrollListBy(Integer.signum(rows) * (selector.getChildAt(0).getHeight() + selector.getDividerHeight()));
        }
        selector.onScrollStateChanged(selector, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // One second lets the settling run before the caller reads the value.
        run(1);
    }

    /**
     * Every click is followed by two seconds of looper time, so overlays and screen changes posted
     * by the click finish before the next step.
     */
    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        run(2);
    }

    @Test
    public void roomsPaneSetpointEditReachesThermostat() throws Exception {
        MainActivity main = startDemo();
        click(main, R.id.main_rooms_button);
        assertEquals(RootNavigationView.Screen.ROOMS, ((RootNavigationView) main.findViewById(R.id.main_root_navigation_view)).getActive());
        ListView rooms = main.findViewById(R.id.lanvaza_listview);
        // row stays null if no visible child is titled Living room, and the selector lookup below
        // then throws.
        View row = null;
        for (int i = 0; i < rooms.getChildCount(); i++) {
            TextView title = rooms.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals("Living room")) row = rooms.getChildAt(i);
        }
        ScrollSelectorView selector = row.findViewById(R.id.adjustable_temp);
        // The first edit press opens editing; the second press, after the drag, ends it.
        main.findViewById(R.id.lanvaza_edit_button).performClick();
        // Read before the drag: the item two rows past the current selection is the value the
        // picker should land on after moving two rows.
        double value = (Double) selector.getAdapter().getItem(selector.getSelectedPosition() + 2);
        drag(selector, 2);
        main.findViewById(R.id.lanvaza_edit_button).performClick();
        // Three seconds let the change reach the thermostat before room() reads its mode
        // temperature.
        run(3);
        screenshot(main, "rooms.png");
        assertEquals(value, room("Living room").getModeTemperature(), 0.01);
    }

    @Test
    public void atHomeOverlayStartsAtHomeForTwoRooms() {
        MainActivity main = startDemo();
        click(main, R.id.btn_mode_home);
        assertEquals("At home", text(main, R.id.main_overlay_heading));
        click(main, R.id.main_overlay_left_btn);
        ListView list = main.findViewById(R.id.overlay_rooms_list);
        assertEquals(4, list.getCount());
        // Taps go to fixed child positions, so the rows must be laid out on screen; getChildAt
        // returns null for a row that is not.
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        click(main, R.id.main_overlay_ok);
        run(5);
        assertEquals(ControlSource.AtHomeOverride, room("Living room").getControlSource());
        assertEquals(ControlSource.AtHomeOverride, room("Conservatory").getControlSource());
        assertEquals(ControlSource.AtHomeOverride, room("Master bedroom").getControlSource());
        assertEquals(ControlMode.AT_HOME_OVERRIDE, HeatingController.getInstance().getMode());
        assertEquals("At home", text(main, R.id.schedule_centerframe_title));

        // Pressing the same button while at home now opens the end dialog, whose left button
        // returns the controller to AUTO.
        click(main, R.id.btn_mode_home);
        assertEquals("End at home", text(main, R.id.main_overlay_heading));
        click(main, R.id.main_overlay_left_btn);
        run(5);
        assertEquals(ControlMode.AUTO, HeatingController.getInstance().getMode());
    }

    @Test
    public void vacationStartsAndEnds() throws Exception {
        MainActivity main = startDemo();
        click(main, R.id.btn_mode_vacation);
        assertEquals("Vacation", text(main, R.id.main_overlay_heading));
        screenshot(main, "vacation-overlay.png");
        // Here the left button starts the vacation at once, which the Kitchen's control source
        // then shows; the planned test uses the right button to reach the calendar.
        click(main, R.id.main_overlay_left_btn);
        run(5);
        assertEquals(ControlSource.Vacation, room("Kitchen").getControlSource());
        assertEquals("Vacation", text(main, R.id.schedule_centerframe_title));

        click(main, R.id.btn_mode_vacation);
        assertEquals("End vacation", text(main, R.id.main_overlay_heading));
        click(main, R.id.main_overlay_left_btn);
        run(5);
        assertEquals(ControlMode.AUTO, HeatingController.getInstance().getMode());
    }

    @Test
    public void plannedVacationOverThreeDaysWithHours() throws Exception {
        MainActivity main = startDemo();
        click(main, R.id.btn_mode_vacation);
        click(main, R.id.main_overlay_right_btn);
        CalendarPickerView calendar = main.findViewById(R.id.overlay_calendar_view);
        // Leave is tomorrow and back is two days later, both at the current time of day.
        Calendar leave = Calendar.getInstance();
        leave.add(Calendar.DATE, 1);
        Calendar back = (Calendar) leave.clone();
        back.add(Calendar.DATE, 2);
        tapDay(calendar, leave);
        tapDay(calendar, back);
        // Tapping two days selects the whole span with both ends included: leave, the day between
        // and back make 3.
        assertEquals(3, calendar.getSelectedDates().size());

        // Each time wrapper opens its own hour picker, which is looked up by id only after the
        // click.
        click(main, R.id.calendar_leave_time_text_wrapper);
        ScrollSelectorView hours = main.findViewById(R.id.leave_selector);
        // Four rows up here and six rows down below are expected to give the leave hour 8 and
        // return hour 18 asserted after OK.
        drag(hours, -4);
        click(main, R.id.calendar_return_time_text_wrapper);
        hours = main.findViewById(R.id.return_selector);
        drag(hours, 6);
        screenshot(main, "planned-vacation.png");

        click(main, R.id.main_overlay_ok);
        run(5);
        Thermostat kitchen = room("Kitchen");
        Calendar from = Calendar.getInstance();
        from.setTime(kitchen.getOverrideStartTime());
        Calendar to = Calendar.getInstance();
        to.setTime(kitchen.getOverrideEndTime());
        assertEquals(leave.get(Calendar.DAY_OF_YEAR), from.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, from.get(Calendar.HOUR_OF_DAY));
        assertEquals(back.get(Calendar.DAY_OF_YEAR), to.get(Calendar.DAY_OF_YEAR));
        assertEquals(18, to.get(Calendar.HOUR_OF_DAY));
        // hasActiveRoom is expected true while the planned vacation waits, and false once it is
        // cancelled below.
        assertTrue(HeatingController.getInstance().hasActiveRoom());

        // With a vacation planned, the same button now asks to cancel it instead of starting one.
        click(main, R.id.btn_mode_vacation);
        assertEquals("Cancel the planned vacation?", text(main, R.id.main_overlay_summary));
        click(main, R.id.main_overlay_left_btn);
        run(5);
        assertTrue(!HeatingController.getInstance().hasActiveRoom());
    }

    /**
     * Finds and clicks a day cell. The month index counts months from the current one: for a day
     * in month 0 of next year while now is month 11, 1 * 12 + 0 - 11 = 1, the second month view.
     * The view is built fresh from the adapter, so the day need not be scrolled into sight.
     */
    private static void tapDay(CalendarPickerView calendar, Calendar day) {
        Calendar first = Calendar.getInstance();
        int month = (day.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - first.get(Calendar.MONTH);
        ViewGroup monthView = (ViewGroup) calendar.getAdapter().getView(month, null, calendar);
        // Children before index 2 are skipped; each later child is read as a row of seven day
        // cells.
        for (int w = 2; w < monthView.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) monthView.getChildAt(w);
            for (int d = 0; d < 7; d++) {
                TextView cell = (TextView) week.getChildAt(d);
                // Cells are matched by their shown number, so the first cell in the month view
                // with that number wins; if none matches, the test fails with the wanted date.
                if (cell.getText().toString().equals("" + day.get(Calendar.DAY_OF_MONTH))) {
                    cell.performClick();
                    return;
                }
            }
        }
        throw new AssertionError(day.getTime());
    }

    @Test
    public void pauseStartsAndEnds() {
        MainActivity main = startDemo();
        click(main, R.id.btn_mode_pause);
        assertEquals("Pause", text(main, R.id.main_overlay_heading));
        click(main, R.id.main_overlay_left_btn);
        run(5);
        assertEquals(ControlMode.PAUSE, HeatingController.getInstance().getMode());
        assertEquals(ControlSource.Pause, room("Dining room").getControlSource());
        assertEquals("Pause", text(main, R.id.schedule_centerframe_title));

        // The second press on the same button now offers to end the pause.
        click(main, R.id.btn_mode_pause);
        assertEquals("End pause", text(main, R.id.main_overlay_heading));
        click(main, R.id.main_overlay_left_btn);
        run(5);
        assertEquals(ControlMode.AUTO, HeatingController.getInstance().getMode());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity main = startDemo();
        click(main, R.id.main_menu_button);
        ListView menu = main.findViewById(R.id.main_menu_listview);
        // Menu rows 0 to 3 must open these activities in this order.
        Class<?>[] screens = {StatusActivity.class, ScheduleActivity.class, SettingsActivity.class, OnOffDeviceListActivity.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(menu.getChildAt(i), i, 0);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Row 4 opens no app screen, but a view intent for the link held in the FAQ string
        // resource.
        menu.performItemClick(menu.getChildAt(4), 4, 0);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(main.getString(R.string.http_app_faq), help.getDataString());
    }

    @Test
    public void housePickerSelectsTheOtherHouse() {
        // Switches the proxy to real mode, and the houses are set up by hand here rather than
        // through the demo.
        MdgProxy.activateRealMode();
        HouseManager houses = HouseManager.getInstance();
        int home = houses.addHouse("Home");
        // The second house is added through the database and the first through HouseManager.
        int cabin = HomeDatabase.getInstance().addHouse("Cabin", false);
        // Each house gets one pairing, under its own 64-digit zero-padded id.
        houses.savePairing(String.format("%064d", 1), "Hall", home, "Living");
        houses.savePairing(String.format("%064d", 2), "Loft", cabin, "Living");
        houses.selectHouse(home);
        // The selection is cleared after choosing Home, so the screen opens with nothing selected,
        // yet the menu title below is expected to read Home.
        houses.clearSelection();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(2);
        click(main, R.id.main_menu_button);
        assertEquals("Home", text(main, R.id.main_menu_house_title));
        click(main, R.id.main_menu_house_title);
        // The house list is reached as the menu's second child, so a change in the menu's child
        // order breaks the cast or finds the wrong view.
        ListView list = (ListView) ((ViewGroup) main.findViewById(R.id.main_menu)).getChildAt(1);
        int position = 0;
        while (!((House) list.getItemAtPosition(position)).getNameText().equals("Cabin")) position++;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        run(2);
        assertEquals("Cabin", text(main, R.id.main_screen_system_name));
        // Picking a house also returns navigation to the circle screen.
        assertEquals(RootNavigationView.Screen.CIRCLE, ((RootNavigationView) main.findViewById(R.id.main_root_navigation_view)).getActive());
    }

    @Test
    public void backReturnsFromMenuToCircleThenLeaves() {
        MainActivity main = startDemo();
        click(main, R.id.main_menu_button);
        // The first back closes the menu and keeps the activity; only the second, from the circle,
        // finishes it.
        main.onBackPressed();
        assertEquals(RootNavigationView.Screen.CIRCLE, ((RootNavigationView) main.findViewById(R.id.main_root_navigation_view)).getActive());
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void overlayClosedAfterLostConnectionDisablesModeButtons() {
        MainActivity main = startDemo();
        click(main, R.id.btn_mode_pause);
        // The connection drops while the pause overlay is open, and the controller's refresh lets
        // the screen learn of it before the overlay is closed.
        MdgProxy.disconnect();
        HeatingController.getInstance().refresh();
        run(2);
        click(main, R.id.main_overlay_close);
        assertTrue(!main.findViewById(R.id.btn_mode_pause).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.main_overlay_frame).getVisibility());
    }

    @Test
    public void overlayReopenedWhileTheBlurFadesOutShowsItsBlur() {
        MainActivity main = startDemo();
        click(main, R.id.btn_mode_pause);
        // Leaving the screen closes the overlay; coming back at once, its blur is still fading out.
        screen.pause().resume();
        click(main, R.id.btn_mode_pause);
        assertEquals("Pause", text(main, R.id.main_overlay_heading));
        View blur = main.findViewById(R.id.blurred_schedule_view);
        Bitmap bitmap = Bitmap.createBitmap(blur.getWidth(), blur.getHeight(), Bitmap.Config.ARGB_8888);
        blur.draw(new Canvas(bitmap));
        // A new ARGB_8888 bitmap starts fully transparent, so a non-zero centre pixel means the
        // blur actually drew.
        assertTrue(bitmap.getPixel(blur.getWidth() / 2, blur.getHeight() / 2) != 0);
    }

    @Test
    public void atHomeRoomListWithoutLivingZoneRooms() {
        MainActivity main = startDemo();
        // Moving every room out of the living zone leaves the at-home list with no room to offer.
        for (Thermostat t : HouseManager.getInstance().getSelectedHouse().getThermostatsSorted()) t.setZone("Individual");
        click(main, R.id.btn_mode_home);
        click(main, R.id.main_overlay_left_btn);
        ListView list = main.findViewById(R.id.overlay_rooms_list);
        // Position 0 must answer with a null item and an invalid row id rather than throwing.
        assertEquals(null, list.getItemAtPosition(0));
        assertEquals(AdapterView.INVALID_ROW_ID, list.getItemIdAtPosition(0));
    }

    @Test
    public void circleLabelsAPeriodEndAfterMidnightOnTheNextDay() {
        MainActivity main = startDemo();
        ScheduleCircleView circle = main.findViewById(R.id.schedule_view);
        CircleState sleep = new CircleState();
        sleep.setMode(ScheduleMode.ASLEEP);
        // The expected labels show this slot running from 22:00 past midnight to 02:00.
        sleep.setSlots(Collections.singletonList(new QuarterHourSlot(1320, 240)));
        circle.setNextState(sleep);
        final List<String> labels = new ArrayList<>();
        // This Canvas subclass records every text drawn along a path, in draw order; all other
        // drawing still goes to the bitmap.
        circle.draw(new Canvas(Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
                labels.add(text);
            }
        });
        // The list is compared as a string, so the labels must come in exactly this drawing order.
        assertEquals("[24:00, 22:00, 02:00]", labels.toString());
    }
}
