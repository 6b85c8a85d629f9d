/*
 * Lists every house known to HouseManager as an editable location item, and checks, renames and
 * deletes houses. getItems builds one editor per house, each holding that house's name and id.
 * validateName and rename share findNameErrors, so rename applies a name only when validateName
 * would return no messages. remove first detaches the house's thermostats and then removes the
 * house. If the removed house was the selected one, selection moves to another remaining house.
 */
package com.obronex.cumulus.app.settings;

import com.obronex.smartapp.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import app.client.ConnectManager;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Thermostat;

public class HouseNameEditor implements SettingsEditLocationsActivity.LocationItem {
    /**
     * Cached copy of the house name returned by getName; rename updates it only for an accepted
     * name.
     */
    private String name;
    private int houseId;

    private enum NameError {
        Empty,
        TooLong,
        Duplicate
    }

    /**
     * Leaves name null and houseId 0; getItems still works on such an instance because it reads
     * only HouseManager.
     */
    HouseNameEditor() {
    }

    HouseNameEditor(final String name, final int houseId) {
        this.name = name;
        this.houseId = houseId;
    }

    @Override
    public void rename(final String newName) {
        // A null or rejected name is ignored without feedback, so callers call validateName first
        // to get the error messages.
        if (newName != null) {
            var set = findNameErrors(newName);
            if (set.isEmpty()) {
                name = newName;
                HouseManager.getInstance().renameHouse(houseId, newName);
            }
        }
    }

    /**
     * Length is measured in UTF-8 bytes, not characters: 32 ASCII letters pass, but 11 three-byte
     * characters give 33 bytes and are TooLong. The duplicate scan runs only for a name that is
     * neither empty nor too long, and an empty name is never too long, so the returned set has at
     * most one member.
     */
    private EnumSet<NameError> findNameErrors(String name) {
        boolean isEmpty = name.length() == 0;
        boolean isTooLong = name.getBytes(Charset.forName("UTF-8")).length > 32;
        boolean isDuplicated = false;
        if (!isEmpty && !isTooLong) {
            for (House h : HouseManager.getInstance().getHouses()) {
                // Exact, case-sensitive match; the house's own id is skipped so keeping its
                // current name is not a duplicate.
                if (name.equals(h.getNameText()) && h.getId() != houseId) {
                    isDuplicated = true;
                    break;
                }
            }
        }
        var set = EnumSet.noneOf(NameError.class);
        if(isEmpty)
            set.add(NameError.Empty);
        if(isTooLong)
            set.add(NameError.TooLong);
        if(isDuplicated)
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
        for (House house : HouseManager.getInstance().getHouses()) {
            ret.add(new HouseNameEditor(house.getNameText(), house.getId()));
        }
        return ret;
    }

    @Override
    public List<Integer> validateName(String name) {
        // A null name counts as empty and yields the "must be supplied" message.
        if (name == null)
            name = "";
        // Holds string resource ids; an empty list means the name is acceptable.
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
        HouseManager houseManager = HouseManager.getInstance();
        House currentHouse = houseManager.getSelectedHouse();
        House houseToRemove;

        List<Thermostat> thermostats;
        // When the house to delete is not the selected one, its rooms must be loaded first, which
        // requires making it the selected house.
        if (currentHouse.getId() == houseId) {
            houseToRemove = currentHouse;
            thermostats = houseToRemove.getThermostatsSorted();
        } else {
            houseManager.selectHouse(houseId);
            houseToRemove = houseManager.getSelectedHouse();
            // Only applyRequest loads a house's rooms.
            houseToRemove.applyRequest(ConnectManager.getInstance());
            thermostats = houseToRemove.getThermostatsSorted();
            // Restores the original selection so removing another house does not change which
            // house is shown.
            houseManager.selectHouse(currentHouse.getId());
        }

        //remove thermostats from the house to be deleted
        for (Thermostat t : thermostats)
            houseToRemove.removeDevice(t);

        // Runs only after every thermostat has been detached from the house.
        houseManager.removeHouse(houseId);

        //if we have been in house-to-be-deleted, then change selected house to the first remaining one
        if (currentHouse.getId() == houseId) {
            // Picks the first other house in getHouses order; if none remains, the selection is
            // left unchanged.
            for (House h : houseManager.getHouses()) {
                if (h.getId() != houseId) {
                    houseManager.selectHouse(h.getId());
                    break;
                }
            }
        }
    }
}
