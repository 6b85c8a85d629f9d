/*
 * Robolectric tests of FirebaseNotificationService. Two tests hand the service a MESSAGING_EVENT
 * intent, as Firebase would, and inspect the notification it posts, its text and where its tap
 * leads. The third checks what application start-up leaves behind: a notification channel and a
 * stored push token.
 */
package com.obronex.cumulus.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseNotificationServiceTest {

    /**
     * Creates the service with the message intent and starts it once (flags 0, startId 1), then
     * reads notification id 1 from Robolectric's NotificationManager; the tests expect the service
     * to post under id 1, and any other id gives null here.
     */
    private Notification deliver(Intent message) {
        Robolectric.buildService(FirebaseNotificationService.class, message).create().startCommand(0, 1);
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void pushMessageShowsNotificationThatOpensMainScreen() throws Exception {
        // The gcm.notification.body extra makes this a notification message, whose body should
        // become the notification text.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender")
                .putExtra("gcm.notification.body", "Kitchen: floor sensor disconnected");
        Notification notification = deliver(message);

        assertEquals("Kitchen: floor sensor disconnected", notification.extras.getString(Notification.EXTRA_TEXT));
        // Fires the content intent; Robolectric records the activity it starts on the application,
        // which is read back next.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void dataOnlyMessageShowsItsValue() {
        // Only a data pair and no gcm.* keys: with no notification body, the data value is
        // expected as the text.
        Notification notification = deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("alarm", "Overheat"));
        assertEquals("Overheat", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void appStartCreatesChannelAndStoresToken() {
        Application app = RuntimeEnvironment.getApplication();
        // No service is started here: application start-up alone must have created channel
        // devi_push_channel and saved a token under pushRegistrationToken.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("devi_push_channel"));
        assertNotNull(CumulusApplication.getPreferences().getString("pushRegistrationToken", null));
    }
}
