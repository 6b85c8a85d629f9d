/*
 * Test fixture that gives schedule tests new demo thermostats even though singletons outlive a
 * test. It stops ConnectManager and clears DominionDemoClient's static instance field, then
 * switches on demo mode and uses reflection to point MdgProxy's demoClient and activeClient at
 * DominionDemoClient.getInstance(). It then resets the house selection, starts the cloud
 * connection and runs three virtual seconds.
 */
package com.obronex.cumulus.app.schedule;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obronex.cumulus.app.CumulusApplication;

import java.lang.reflect.Field;
import java.time.Duration;

import app.client.ConnectManager;
import app.client.DominionDemoClient;
import app.client.MdgProxy;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Thermostat;

/** Test fixture: demo mode on a freshly built demo house (the singletons outlive a test). */
final class DemoHouse {

    static void run(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Welcome › Demo on new demo thermostats, then the app connects to them. */
    static void start() throws Exception {
        // The old connection stops before the client is replaced, and every getInstance call below
        // comes after the instance field is cleared.
        ConnectManager.getInstance().stop();
        set(DominionDemoClient.class, "instance", null);
        MdgProxy.activateDemoMode();
        set(MdgProxy.class, "demoClient", DominionDemoClient.getInstance());
        set(MdgProxy.class, "activeClient", DominionDemoClient.getInstance());
        HouseManager.getInstance().selectHouse(-1);
        HouseManager.getInstance().clearSelection();
        CumulusApplication.getInstance().getAppState().startCloudConnection();
        run(3000);
    }

    /**
     * Writes a private static field through reflection, and the null receiver is what makes
     * field.set target the static.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Thermostat room(String name) {
        for (Thermostat t : HouseManager.getInstance().getSelectedHouse().getThermostatsSorted()) {
            if (t.getName().equals(name)) return t;
        }
        // An unknown room name fails the test with that name as the message.
        throw new AssertionError(name);
    }
}
