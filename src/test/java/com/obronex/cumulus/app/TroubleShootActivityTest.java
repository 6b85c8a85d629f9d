/*
 * Checks that the troubleshooter picks its title and explanation from the active network: Wi-Fi,
 * mobile or none. For each case it sets the shadow connectivity manager's active network, then
 * opens the troubleshooter, taps its button and opens the text screen from the intent that
 * started. Each call builds fresh activities after the network is set, so the three cases do not
 * share screens.
 */
package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obronex.smartapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TroubleShootActivityTest {

    /** Opens the troubleshooter, taps its button and returns the text screen's title and text. */
    private String[] troubleshoot(NetworkInfo network) {
        Context context = RuntimeEnvironment.getApplication();
        // The network must be set before the activity is created, because the title is read right
        // after setup.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        TroubleShootActivity activity = Robolectric.setupActivity(TroubleShootActivity.class);
        String title = ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
        activity.findViewById(R.id.troubleShooterButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        TroubleShootTextActivity text = Robolectric.buildActivity(TroubleShootTextActivity.class, next).setup().get();
        // The text screen must repeat the title the troubleshooter showed.
        assertEquals(title, ((TextView) text.findViewById(R.id.textView1)).getText().toString());
        return new String[]{title, ((TextView) text.findViewById(R.id.maintextview)).getText().toString()};
    }

    /**
     * Resolves a string resource against the application, so the expected texts follow the
     * resources rather than literals.
     */
    private String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void eachNetworkStateShowsItsTitleAndExplanation() {
        // Both networks are reported connected and available, so only the network type picks the
        // message.
        String[] wifi = troubleshoot(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(s(R.string.first_time_startup_pairing_failed_no_access_to_cc_cloud_wifi), wifi[0]);
        assertEquals(s(R.string.troubleshooter_pairing_failed_no_access_to_cc_cloud_wifi_explanation), wifi[1]);

        String[] mobile = troubleshoot(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(s(R.string.first_time_startup_pairing_failed_no_access_to_cc_cloud_mobile), mobile[0]);
        assertEquals(s(R.string.troubleshooter_pairing_failed_no_access_to_cc_cloud_mobile_explanation), mobile[1]);

        // null stands for no active network at all.
        String[] none = troubleshoot(null);
        assertEquals(s(R.string.first_time_startup_pairing_failed_no_network), none[0]);
        assertEquals(s(R.string.troubleshooter_pairing_failed_no_network_explanation), none[1]);
    }
}
