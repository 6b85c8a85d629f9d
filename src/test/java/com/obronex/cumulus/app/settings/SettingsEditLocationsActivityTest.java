/*
 * Tests the screen that renames and removes rooms (edit_type 1) or houses (edit_type 2). Before
 * each test the app is in real mode with two houses, Home holding Kitchen and Living room and
 * Cabin holding Sauna, and Home selected. Rows are read through Swipe, and rename drives the name
 * dialog. A swiped row is only hidden until the screen stops, and then it is deleted. The
 * assertions compare the list rows, the stored pairings and the selected house's thermostats.
 */
package com.obronex.cumulus.app.settings;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.db.HomeDatabase;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Thermostat;

@RunWith(RobolectricTestRunner.class)
public class SettingsEditLocationsActivityTest {

    /**
     * Home's id, used to read its stored pairings.
     */
    private int home;

    @Before
    public void twoHousesThreeRooms() throws Exception {
        RealHome.reset();
        home = RealHome.house("Home", "Kitchen", "Living room");
        RealHome.house("Cabin", "Sauna");
        RealHome.select(home);
    }

    private static ActivityController<SettingsEditLocationsActivity> open(int editType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsEditLocationsActivity.class)
                .putExtra("edit_type", editType);
        // setup runs create, start and resume, so the list is filled when it is returned.
        return Robolectric.buildActivity(SettingsEditLocationsActivity.class, intent).setup();
    }

    private static ListView list(ActivityController<SettingsEditLocationsActivity> screen) {
        return (ListView) screen.get().findViewById(R.id.list);
    }

    /** Taps the row and types the name into the rename dialog; returns the dialog. */
    private static AlertDialog rename(ListView list, String row, String name) {
        // The row is found by its shown name; idling the main looper lets the dialog appear before
        // it is read.
        shadowOf(list).performItemClick(Swipe.rows(list).indexOf(row));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        nameField(dialog).setText(name);
        // The dialog is returned so that callers can check it stayed open after a refused name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static EditText nameField(AlertDialog dialog) {
        // The name field is the first child of the dialog's custom view frame.
        return (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    private static List<String> names(List<Thermostat> rooms) {
        List<String> names = new ArrayList<>();
        for (Thermostat room : rooms) names.add(room.getName());
        return names;
    }

    private static List<String> houseNames() {
        List<String> names = new ArrayList<>();
        for (House house : HomeDatabase.getRepository().getHouses()) names.add(house.getNameText());
        // The names are sorted, so the comparison does not depend on the repository's order.
        Collections.sort(names);
        return names;
    }

    @Test
    public void renamingARoomRefusesAnEmptyNameAndStoresTheTrimmedOne() {
        ListView list = list(open(1));
        assertEquals(asList("Kitchen", "Living room"), Swipe.rows(list));

        // A name of spaces only is refused: the dialog stays open and the field shows the error.
        AlertDialog dialog = rename(list, "Kitchen", "   ");
        assertTrue(dialog.isShowing());
        assertEquals(list.getContext().getString(R.string.setup_name_must_be_supplied),
                nameField(dialog).getError().toString());

        // The surrounding spaces are dropped, and Pantry takes Kitchen's place at index 0 both in
        // the list and among the thermostats.
        nameField(dialog).setText("  Pantry ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(asList("Pantry", "Living room"), Swipe.rows(list));
        assertEquals("Pantry", HouseManager.getInstance().getSelectedHouse().getThermostatsSorted().get(0).getName());
    }

    @Test
    public void aRemovedRoomComesBackOnUndoAndIsDeletedWhenLeaving() {
        ActivityController<SettingsEditLocationsActivity> screen = open(1);
        // Swiping Kitchen hides its row and shows the undo bar; undo brings the row back.
        Swipe.row(list(screen), 0);
        assertEquals(asList("Living room"), Swipe.rows(list(screen)));
        Swipe.undoButton().performClick();
        assertEquals(asList("Kitchen", "Living room"), Swipe.rows(list(screen)));

        Swipe.row(list(screen), 0);
        // Renaming another room keeps the swiped one out of the list.
        rename(list(screen), "Living room", "Lounge");
        assertEquals(asList("Lounge"), Swipe.rows(list(screen)));
        // Stopping the screen deletes the swiped Kitchen, so only Living room's pairing remains.
        screen.pause().stop();
        // The stored pairing keeps its name; the new room name goes to the thermostat.
        assertEquals(asList("Living room"), names(HomeDatabase.getRepository().getPairings(home)));
        assertEquals(asList("Lounge"), names(HouseManager.getInstance().getSelectedHouse().getThermostatsSorted()));
    }

    @Test
    public void aHouseIsRenamedAndDeletedOnce() {
        ActivityController<SettingsEditLocationsActivity> screen = open(2);
        rename(list(screen), "Cabin", "Lake cabin");
        assertEquals(asList("Home", "Lake cabin"), houseNames());

        // The row is looked up by its new name, because the rename may have moved it.
        Swipe.row(list(screen), Swipe.rows(list(screen)).indexOf("Lake cabin"));
        screen.pause().stop();
        assertEquals(asList("Home"), houseNames());
        // Coming back and leaving again removes nothing more.
        screen.restart().resume().pause().stop();
        assertEquals(asList("Home"), houseNames());
        // Removing Cabin leaves Home's rooms and the selected house untouched.
        assertEquals(asList("Kitchen", "Living room"), names(HomeDatabase.getRepository().getPairings(home)));
        assertNotNull(HouseManager.getInstance().getSelectedHouse());
    }

    @Test
    public void namesMustBeGivenFitIn32BytesAndBeUniqueInTheHouse() {
        // The editor is built without an activity; its first item is Kitchen.
        SettingsEditLocationsActivity.LocationItem kitchen = new RoomNameEditor().getItems().get(0);
        assertEquals(asList(R.string.setup_name_must_be_supplied), kitchen.validateName(""));
        // Sixteen ä take two UTF-8 bytes each, which is 32 bytes; the added x makes 33, one over
        // the limit.
        assertEquals(asList(R.string.setup_name_max_length), kitchen.validateName("ääääääääääääääääx"));
        assertEquals(asList(R.string.setup_name_already_exists), kitchen.validateName("Living room"));
        // Sauna belongs to Cabin, so a name is only checked against the same house, and an item's
        // own name does not clash with itself.
        assertEquals(Collections.emptyList(), kitchen.validateName("Sauna"));
        assertEquals(Collections.emptyList(), kitchen.validateName("Kitchen"));

        SettingsEditLocationsActivity.LocationItem house = new HouseNameEditor().getItems().get(0);
        // The order of the house items is not assumed, so the clashing name is whichever house the
        // first item is not.
        String other = house.getName().equals("Home") ? "Cabin" : "Home";
        assertEquals(asList(R.string.setup_name_already_exists), house.validateName(other));
    }
}
