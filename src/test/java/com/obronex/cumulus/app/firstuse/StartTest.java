/*
 * Robolectric tests of the launch path: the splash screen waits on the paused main looper, then
 * hands over either to the welcome screen or, once a pairing is stored, to the main screen. Each
 * test first resets the HomeDatabase singleton through reflection, then moves the looper's clock
 * forward by hand. It reads navigation from the activity shadow's next started intent. The welcome
 * screen is then built from the splash's own intent and its three buttons are checked.
 */
package com.obronex.cumulus.app.firstuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.smartapp.R;

import app.db.HomeDatabase;
import app.dominion.mapping.HouseManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Moves the main looper's clock forward by millis and runs everything due by then; delayed
     * posts such as the splash's hand-over fire only through this.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so a second call returns the
     * next one or null.
     */
    private static Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The database singleton outlives a test's application: open it on this one. */
    private static HomeDatabase openDatabase() throws Exception {
        // Setting the private static field to null makes the next getInstance call build a new
        // instance; this depends on the field keeping the name instance.
        Field instance = HomeDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return HomeDatabase.getInstance();
    }

    @Test
    public void splashHandsOverToWelcomeWithItsThreeChoices() throws Exception {
        openDatabase();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing is started after 800 ms but something is by 1000 ms, so the hand-over delay lies
        // in the window from 800 to 1000 ms.
        idle(800);
        assertNull(nextStarted(splash));
        idle(200);
        Intent next = nextStarted(splash);
        assertEquals(FirstUseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building the welcome screen from the splash's intent means it starts with whatever
        // extras the splash sent.
        FirstUseActivity welcome = Robolectric.buildActivity(FirstUseActivity.class, next).setup().get();
        assertEquals("Demo", text(welcome, R.id.demo));
        assertEquals("Receive house", text(welcome, R.id.receive_house));
        assertEquals("Setup", text(welcome, R.id.setup));
    }

    @Test
    public void storedPairingOpensTheMainScreen() throws Exception {
        HomeDatabase db = openDatabase();
        // The house is added first so that its returned id can be given to the pairing.
        int home = db.addHouse("Home", false);
        HouseManager.getInstance().savePairing("0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef", "Kitchen", home, "Living");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With a stored pairing the hand-over is due by 900 ms and targets the main screen instead
        // of the welcome.
        idle(900);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void splashPausedAtItsEndNavigatesOnReturn() throws Exception {
        openDatabase();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // While paused, the splash's delay expires at 1000 ms without navigating; the hand-over is
        // held back until resume.
        controller.pause();
        idle(1000);
        assertNull(nextStarted(controller.get()));
        controller.resume();
        assertEquals(FirstUseActivity.class.getName(),
                nextStarted(controller.get()).getComponent().getClassName());
    }

    /**
     * Fails the test on a hidden view before reading it, so a button with the right label that is
     * not visible still counts as missing.
     */
    private static String text(android.app.Activity activity, int id) {
        View view = activity.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return ((TextView) view).getText().toString();
    }
}
