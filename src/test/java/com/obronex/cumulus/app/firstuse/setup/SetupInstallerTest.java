/*
 * Drives the installer's part of SetupActivity from the welcome screen, with native graphics on a
 * fixed 360x640 dp xhdpi screen so animation frames can be sampled and screenshots written under
 * target/screens. One test walks the new-thermostat path: the animated activate guide, a simulated
 * CONNECTION_ESTABLISHED event, and six settings lists. It then checks the overview, whose code
 * InstallationCode decodes back, edits a value from there and steps back. Another types codes on
 * the on-screen keypad and checks that only a valid one is accepted; a third checks the location
 * denial dialog.
 */
package com.obronex.cumulus.app.firstuse.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.cumulus.app.firstuse.WifiSetupManager;
import com.obronex.cumulus.app.firstuse.setup.flow.HelpContextualActivity;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.smartapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The installer's part of the setup, tried as a new user would (issue 11). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SetupInstallerTest {
    private Activity activity;

    @Before
    public void grantLocation() {
        // Location is granted before each test, so the welcome's Setup button starts setup
        // directly and setup itself asks nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The 400 ms idle after each click lets the fragment transition finish before the next lookup.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(400);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String s(int id) {
        return activity.getString(id);
    }

    /** Ticks the row at position of the list on screen, then Next. */
    private void choose(int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        click(R.id.nav_next);
    }

    /**
     * The help image must hold a BitmapDrawable or the cast fails; comparing two samples taken a
     * second apart shows the guide image animates.
     */
    private int centrePixel() {
        ImageView image = activity.findViewById(R.id.help_image);
        Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    /**
     * Drawing the decor view gives real pixels only under native graphics mode. The directory is
     * created if missing, and a file with the same name is overwritten.
     */
    private void screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private SetupActivity startSetupFromWelcome() {
        FirstUseActivity welcome = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        welcome.findViewById(R.id.setup).performClick();
        // Setup is built from the intent the welcome screen started, so any extras it set carry
        // over; the one-second idle lets setup's start-up settle.
        activity = Robolectric.buildActivity(SetupActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        idle(1000);
        return (SetupActivity) activity;
    }

    @Test
    public void newThermostatGuideListsAndOverview() throws Exception {
        SetupActivity setup = startSetupFromWelcome();
        click(R.id.new_thermostat);

        // The activate guide: two pages whose frames move, and Help opens the FAQ page.
        assertEquals(s(R.string.setup_insert_in_socket), text(R.id.help_text));
        // Two centre samples a second apart must differ, proving the frames move.
        int before = centrePixel();
        idle(1000);
        assertNotEquals(before, centrePixel());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(HelpContextualActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.nav_next);
        assertEquals(s(R.string.setup_ensure_blue), text(R.id.help_text));
        click(R.id.nav_next);

        // The thermostat is reached; it reports no installation yet, so the installer's part starts.
        setup.onSetupEvent(WifiSetupManager.SetupEvent.CONNECTION_ESTABLISHED);
        idle(1000);
        click(R.id.tvTechNext);
        String[] headers = {s(R.string.setup_input_regulation_header), s(R.string.setup_input_sensor_header),
                s(R.string.setup_input_flooring_header), s(R.string.setup_input_roomtype_header),
                s(R.string.setup_input_output_header), s(R.string.setup_input_timer_header)};
        for (String header : headers) {
            assertEquals(header, text(R.id.header_text));
            // The timer list opens with position 0 checked; choosing row 1 below is what makes the
            // overview show timer off.
            if (header.equals(s(R.string.setup_input_timer_header))) {
                // The list opens on the stored timer: on, the first row.
                assertEquals(0, ((ListView) activity.findViewById(R.id.settings_list)).getCheckedItemPosition());
            }
            // Row 1 is chosen on every list, so the overview shows each list's second value.
            choose(R.id.settings_list, 1);
        }

        // The second row of each list, read back from the overview and its code.
        String code = text(R.id.hexa_code);
        // Decoding the overview's code and mapping its fields to label ids checks that the code
        // and the shown labels agree.
        SelectedSetupValues shown = InstallationCode.decode(code);
        assertEquals(s(InstallationCode.controlModeId(shown.controlMode)), text(R.id.control_mode));
        assertEquals(s(InstallationCode.roomTypeId(shown.roomType)), text(R.id.room));
        assertEquals(s(R.string.setup_installation_timer_off), text(R.id.timer));
        screenshot("setup-overview");

        // Change the room type from the overview: the nested list, then the overview again.
        click(R.id.room_container);
        assertEquals(s(R.string.setup_input_roomtype_header), text(R.id.header_text));
        // Row 3 on the nested room list, then Next returns to the overview with a new code whose
        // room type differs.
        choose(R.id.settings_list, 3);
        assertNotEquals(code, text(R.id.hexa_code));
        assertNotEquals(shown.roomType, InstallationCode.decode(text(R.id.hexa_code)).roomType);

        // The overview's view rebuilt, as on a return from the back stack, keeps the change.
        String changed = text(R.id.hexa_code);
        android.app.Fragment overview = activity.getFragmentManager().findFragmentById(R.id.container);
        // Detaching and attaching with commitNow destroys and recreates the fragment's view on the
        // same instance; the changed code must survive that rebuild.
        activity.getFragmentManager().beginTransaction().detach(overview).commitNow();
        activity.getFragmentManager().beginTransaction().attach(overview).commitNow();
        idle(400);
        assertEquals(changed, text(R.id.hexa_code));

        // Back goes one screen at a time: timer list, then output list.
        setup.onBackPressed();
        idle(400);
        assertEquals(s(R.string.setup_input_timer_header), text(R.id.header_text));
        setup.onBackPressed();
        idle(400);
        assertEquals(s(R.string.setup_input_output_header), text(R.id.header_text));
    }

    /**
     * Each character is turned into a keypad button id named button plus that character; a
     * character with no such button yields id 0, findViewById returns null and the click throws.
     */
    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            activity.findViewById(RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier("button" + key, "id", activity.getPackageName())).performClick();
        }
        click(R.id.buttonOK);
    }

    @Test
    public void existingThermostatTakesOnlyValidCodes() throws Exception {
        startSetupFromWelcome();
        // Receive house opens the receiver while setup stays in place, so the test goes on in
        // setup with Replace.
        click(R.id.receive_house);
        assertEquals(ReceivePairingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.replace);
        activity.findViewById(R.id.enter_hex_code_edit_text).requestFocus();

        // The eight digits are rejected: the icon shows delete and Next gives the not-valid toast.
        type("12345678");
        ImageView icon = activity.findViewById(R.id.edit_btn);
        assertEquals(R.drawable.btn_delete, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(R.id.nav_next);
        assertEquals(s(R.string.setup_technician_hex_not_valid), ShadowToast.getTextOfLatestToast());

        click(R.id.enter_hex_code_edit_text);
        // Tapping the delete icon clears the entry, as the exact match of the next typed code
        // shows.
        click(R.id.edit_btn);
        // Encoding the default settings gives a code the screen accepts, shown by the checkmark
        // icon.
        String valid = InstallationCode.encode(SetupActivity.defaultSettings, false);
        type(valid);
        assertEquals(valid, text(R.id.enter_hex_code_edit_text));
        assertEquals(R.drawable.ic_checkmark, shadowOf(icon.getDrawable()).getCreatedFromResId());
        click(R.id.enter_hex_code_edit_text);
        screenshot("setup-keypad");
        click(R.id.nav_next);
        // Accepted: on to the activate guide, and back returns to the code.
        assertEquals(s(R.string.setup_insert_in_socket), text(R.id.help_text));
        // Back from the guide returns to the code entry screen.
        activity.onBackPressed();
        idle(400);
        assertNotNull(activity.findViewById(R.id.enter_hex_code_edit_text));
    }

    @Test
    public void deniedLocationShowsTheDenialDialog() {
        // Denied before the activity is built, so setup cannot find the permission already
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        idle(1000);
        click(R.id.new_thermostat);
        // The system's answer is delivered by calling the callback directly, with one denied
        // result for fine location.
        activity.onRequestPermissionsResult(17, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(s(R.string.setup_permission_denied_title), shadowOf(dialog).getTitle().toString());
        // After the dialog, setup's first screen is still shown.
        assertNotNull(activity.findViewById(R.id.new_thermostat));
    }
}
