/*
 * Robolectric tests that enter demo mode from the first-use screen. They check the simulated
 * house, how its heating responds, and the way back to real mode through the main menu. Time moves
 * by idling the main looper, so demo timers fire without real waiting. The mode is process-wide,
 * so after each test exitDemo restores real mode and the cloud connection for the next one.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.smartapp.R;

import app.dominion.mapping.ControlMode;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.SetpointMode;
import app.dominion.mapping.Thermostat;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    private static void run(int seconds) {
        // idleFor runs every main-looper task due within the span and moves the paused clock
        // forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Leaves demo mode as "Exit demo" does: the mode is process-wide. */
    @After
    public void exitDemo() {
        // The connection is stopped before the switch and started after it, so it comes up again
        // against the real client.
        CumulusApplication.getInstance().getAppState().stopCloudConnection();
        MdgProxy.activateRealMode();
        CumulusApplication.getInstance().getAppState().startCloudConnection();
    }

    @Test
    public void demoHouseListsRoomsThatHeatAndTakeASetpoint() {
        FirstUseActivity activity = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        activity.findViewById(R.id.demo).performClick();
        // Three simulated seconds let the demo house load before it is read.
        run(3);

        House house = HouseManager.getInstance().getSelectedHouse();
        List<String> names = new ArrayList<>();
        for (Thermostat t : house.getThermostatsSorted()) names.add(t.getName());
        // The expected list is in sorted order, so it checks both the demo rooms and the ordering
        // of getThermostatsSorted.
        assertEquals(Arrays.asList("Living room", "Kitchen", "Dining room", "Conservatory", "Master bedroom",
                "Outdoor lights", "Entrance lamp"), names);
        Thermostat living = house.getThermostatsSorted().get(0);
        assertEquals("Living", living.getZone());
        assertNotNull(living.getControlSource());
        assertEquals(7, living.getSchedule().size());
        assertTrue(HeatingController.getInstance().getMode() != ControlMode.UNKNOWN);

        // A target two degrees above the room (the demo keeps its room temperature in floorLimit), in the mode the clock gives.
        double start = living.getCurrentTemperature();
        // The target is the rounded room temperature plus 2, so 20.4 gives 22.0, above the room
        // whatever the fraction. fromControlSource returns null for Off, as DominionMappingTest
        // shows, so this relies on the room not being off.
        living.createControl().setSetpoint(SetpointMode.fromControlSource(living.getControlSource()), Math.round(start) + 2.0);
        // Sixty simulated seconds must be enough for the demo to raise the room temperature above
        // its start.
        run(60);
        assertTrue(living.getCurrentTemperature() > start);

        living.createControl().setSetpoint(SetpointMode.AT_HOME, 24.5);
        run(2);
        // The at-home setpoint is read back two seconds later and compared within 0.001.
        assertEquals(24.5, living.getAtHomeTemp(), 0.001);
    }

    @Test
    public void exitDemoInTheMainMenuSwitchesToRealMode() throws Exception {
        FirstUseActivity welcome = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        welcome.findViewById(R.id.demo).performClick();
        // The intent the welcome screen started is passed to MainActivity, so the main screen
        // opens as it would after tapping demo.
        ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        MainActivity main = screen.get();
        run(5);
        ListView menu = main.findViewById(R.id.main_menu_listview);
        shadowOf(menu).populateItems();
        // populateItems builds the list's child views first; the test takes the last entry to be
        // the exit-demo item.
        shadowOf(menu).performItemClick(menu.getCount() - 1);

        assertFalse(MdgProxy.isDemoMode());
        // Leaving demo must also open the first-use screen again.
        assertEquals(FirstUseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop().destroy();
        // Real sleep gives work off the main thread time to finish before the looper is idled, the
        // same pattern as settle in RealModeTest.
        Thread.sleep(300);
        run(1);
        assertTrue(MdgProxy.isControlConnected());
    }
}
