/*
 * Tests the welcome screen's three buttons. Demo and Receive house start their activity directly.
 * Setup first asks for fine location through the system's permission request, and setupAnswered
 * plays that request's answer back. A granted answer starts setup and finishes the welcome screen;
 * a denied one shows an explaining dialog and keeps it open.
 */
package com.obronex.cumulus.app.firstuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.smartapp.R;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Idles the main looper first so navigation posted by the click has run; throws
     * NullPointerException if nothing was started.
     */
    private static String started(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks Setup and answers the system's location request. */
    private static FirstUseActivity setupAnswered(int result) {
        FirstUseActivity welcome = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        welcome.findViewById(R.id.setup).performClick();
        // Robolectric records the permission request as an activity started for result with
        // ACTION_REQUEST_PERMISSIONS, so the assertion proves Setup asks instead of navigating at
        // once.
        ShadowActivity.IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting on the application shadow makes later permission checks agree with the
            // answer sent back; on denial the permission stays ungranted.
            shadowOf(welcome.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The reply carries one permission name and one result, under the extras a permission
        // request's result uses, so the activity sees a single answer for fine location.
        shadowOf(welcome).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        return welcome;
    }

    @Test
    public void demoOpensTheMainScreen() {
        FirstUseActivity welcome = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        welcome.findViewById(R.id.demo).performClick();
        assertEquals(MainActivity.class.getName(), started(welcome));
        // Demo finishes the welcome screen as it opens the main screen.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void receiveHouseOpensTheReceiver() {
        FirstUseActivity welcome = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        welcome.findViewById(R.id.receive_house).performClick();
        assertEquals(ReceivePairingsActivity.class.getName(), started(welcome));
    }

    @Test
    public void setupStartsOnceLocationIsGranted() {
        FirstUseActivity welcome = setupAnswered(PackageManager.PERMISSION_GRANTED);
        assertEquals(SetupActivity.class.getName(), started(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void setupWithLocationDeniedExplainsWhy() {
        FirstUseActivity welcome = setupAnswered(PackageManager.PERMISSION_DENIED);
        // getLatestDialog returns the most recently shown dialog; the cast assumes it is an
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(welcome.getString(R.string.setup_permission_denied_title),
                shadowOf(dialog).getTitle().toString());
        // After a denial the user stays on the welcome screen.
        assertFalse(welcome.isFinishing());
    }
}
