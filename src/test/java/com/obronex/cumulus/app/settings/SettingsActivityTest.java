/*
 * Opens settings and checks that each of the five entries has its title and starts its screen when
 * tapped. It then builds the last started screen, System information, from the Intent it was
 * given.
 */
package com.obronex.cumulus.app.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.sharepairings.send.SendPairingsActivity;
import com.obronex.cumulus.app.systemdebug.SystemDebugActivity;
import com.obronex.smartapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void eachEntryStartsItsScreen() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // populateItems creates the rows, so getChildAt returns them without a real layout pass.
        shadowOf(list).populateItems();
        String[] titles = {"Edit rooms", "Edit houses", "Paired phones", "Share house", "System information"};
        Class<?>[] screens = {SettingsEditLocationsActivity.class, SettingsEditLocationsActivity.class,
                SettingsShowPairingsActivity.class, SendPairingsActivity.class, SystemDebugActivity.class};
        assertEquals(titles.length, list.getChildCount());
        Intent started = null;
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
            shadowOf(list).performItemClick(i);
            started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The first two entries open the same activity and differ only by edit_type: 1 for
            // rooms and 2 for houses; the default of 0 would mean the extra is missing.
            if (i < 2) assertEquals(i + 1, started.getIntExtra("edit_type", 0));
        }

        // started holds the Intent of the last entry, so this builds the System information
        // screen.
        SystemDebugActivity info = Robolectric.buildActivity(SystemDebugActivity.class, started).setup().get();
        assertEquals("System information", info.getTitle().toString());
    }
}
