/*
 * Renames and removes the rooms of the currently selected house as location items. getItems
 * creates one editor per thermostat of that house, holding its name and id. findRoom looks the
 * room up by id in whatever house is selected at call time, so every operation depends on the
 * current selection. Names must be non-empty, at most 32 UTF-8 bytes long, and unique among the
 * selected house's thermostats, excluding the room itself.
 */
package com.obronex.cumulus.app.settings;

import com.obronex.smartapp.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import app.dominion.mapping.HeatingController;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Room;
import app.dominion.mapping.Thermostat;

public class RoomNameEditor implements SettingsEditLocationsActivity.LocationItem {
    private String name;
    private int roomId;

    private enum NameError {
        Empty,
        TooLong,
        Duplicate
    }

    RoomNameEditor() {
    }

    RoomNameEditor(final String name, final int roomId) {
        this.name = name;
        this.roomId = roomId;
    }

    /**
     * Resolves the room again on each call instead of keeping a reference, so it always reads the
     * house selected now.
     */
    private Room findRoom() {
        HouseManager houseManager = HouseManager.getInstance();
        House selectedhouse = houseManager.getSelectedHouse();
        return selectedhouse.getDevice(roomId);
    }

    @Override
    public void rename(final String newName) {
        if (newName != null) {
            var set = findNameErrors(newName);
            if (set.isEmpty()) {
                // The cached name changes even when findRoom then finds no room, so getName can
                // report a name that was never stored.
                name = newName;
                Room room = findRoom();
                if (room != null) {
                    // The name is set on the room object and through its control, and
                    // HeatingController is refreshed only after both are set.
                    room.setName(newName);
                    room.createControl().setRoomName(newName);
                    HeatingController.getInstance().refresh();
                }
            }
        }
    }

    private EnumSet<NameError> findNameErrors(String name) {
        boolean isEmpty = name.length() == 0;
        boolean isTooLong = name.getBytes(Charset.forName("UTF-8")).length > 32;
        boolean isDuplicated = false;
        // As for houses, the duplicate scan is skipped for an empty or too-long name, so at most
        // one error is returned.
        if (!isEmpty && !isTooLong) {
            HouseManager houseManager = HouseManager.getInstance();
            House selectedhouse = houseManager.getSelectedHouse();
            for (Thermostat r : selectedhouse.getThermostatsSorted()) {
                // Duplicates are searched only among thermostats of the selected house, skipping
                // this room's own id.
                if (name.equals(r.getName()) && r.getId() != roomId) {
                    isDuplicated = true;
                    break;
                }
            }
        }
        var set = EnumSet.noneOf(NameError.class);
        if (isEmpty)
            set.add(NameError.Empty);
        if (isTooLong)
            set.add(NameError.TooLong);
        if (isDuplicated)
            set.add(NameError.Duplicate);
        return set;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<SettingsEditLocationsActivity.LocationItem> getItems() {
        List<SettingsEditLocationsActivity.LocationItem> ret = new ArrayList<>();

        HouseManager houseManager = HouseManager.getInstance();
        House selectedhouse = houseManager.getSelectedHouse();
        for (Thermostat t : selectedhouse.getThermostatsSorted()) {
            ret.add(new RoomNameEditor(t.getName(), t.getId()));
        }
        return ret;
    }

    @Override
    public List<Integer> validateName(String name) {
        // A null name counts as empty and yields the "must be supplied" message.
        if (name == null)
            name = "";
        List<Integer> errorResourceIdList = new ArrayList<>();

        var set = findNameErrors(name);
        if (set.contains(NameError.Empty))
            errorResourceIdList.add(R.string.setup_name_must_be_supplied);
        if (set.contains(NameError.TooLong))
            errorResourceIdList.add(R.string.setup_name_max_length);
        if (set.contains(NameError.Duplicate))
            errorResourceIdList.add(R.string.setup_name_already_exists);
        return errorResourceIdList;
    }

    @Override
    public void remove() {
        // If the room is not found in the selected house, nothing is removed and no error is
        // raised.
        Room room = findRoom();
        if (room != null) {
            HouseManager houseManager = HouseManager.getInstance();
            House selectedhouse = houseManager.getSelectedHouse();
            selectedhouse.removeDevice(room);
        }
    }
}
