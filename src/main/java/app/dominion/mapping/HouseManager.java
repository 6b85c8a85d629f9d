/*
 * Keeps one app-wide selected House and stores its id in the private "preferences" store, so the
 * same house comes back after a restart. The first getInstance call builds the manager, and that
 * reads the stored id and selects a house at once. Other methods pass add, rename, delete, pairing
 * and notification changes to the HomeDatabase repository. When a change touches the selected
 * house, they also update the in-memory House object or select a house again.
 */
package app.dominion.mapping;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.client.ConnectManager;
import app.db.HomeDatabase;
import app.db.HomeRepository;

import com.obronex.cumulus.app.CumulusApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class HouseManager {
    private static HouseManager instance;

    public House getSelectedHouse() {
        return selectedHouse;
    }

    private House selectedHouse = null;
    private final SharedPreferences preferences;

    private HouseManager() {
        Context context = CumulusApplication.getContext();
        this.preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // -1 is the default when nothing is stored. It matches no house, so selectHouse falls back
        // to the first house the repository yields.
        selectHouse(preferences.getInt("selectedHouse", -1));
    }

    /**
     * Walks the repository's houses. The first one is kept as a fallback, and a later house with
     * the wanted id replaces it and ends the search. Example: houses iterate as ids 4, 7; id 7
     * selects house 7, and id 9 or -1 selects house 4. The result depends on the set's iteration
     * order. With no houses at all, the selection becomes null and nothing is saved.
     */
    public void selectHouse(int id) {
        House toSelect = null;

        for (House house : HomeDatabase.getRepository().getHouses()) {
            if (toSelect == null) {
                toSelect = house;
            } else if (house.getId() == id) {
                toSelect = house;
                break;
            }
        }

        if (toSelect != null) {
            this.selectedHouse = toSelect;
            saveSelection();

            Log.d("HouseManager", "Selected house was set to house " + selectedHouse.getId() + ": " + selectedHouse.getNameText());
        } else {
            Log.d("HouseManager", "No houses available, clear selection");

            this.selectedHouse = null;
        }
    }
    
    /**
     * Runs the selection again with the current id, which swaps in the repository's current House
     * object. If that id is gone, the first remaining house is chosen.
     */
    private void reselectHouse() {
        selectHouse(selectedHouse != null
                ? selectedHouse.getId()
                : -1);
    }

    /**
     * Builds the manager on first use, and that constructor already performs the initial
     * selection.
     */
    public static HouseManager getInstance() {
        if (instance == null) {
            instance = new HouseManager();
        }

        return instance;
    }

    /**
     * clear() erases every key in the "preferences" store, not only the selection, before the id
     * is written. It expects selectedHouse to be non-null, and selectHouse only calls it after
     * assigning one.
     */
    public void saveSelection() {
        SharedPreferences.Editor edit = preferences.edit();
        edit.clear();

        edit.putInt("selectedHouse", selectedHouse.getId());
        edit.apply();
    }

    public int addHouse(String name) {
        return HomeDatabase.getRepository().addHouseNamed(name);
    }

    /**
     * The order matters: every connection is dropped first, then a house is chosen again. Only
     * when a house remains does it receive the ConnectManager and does the heating controller
     * refresh.
     */
    public void clearSelection() {
        ConnectManager connectManager = ConnectManager.getInstance();
        connectManager.disconnectAll();
        reselectHouse();

        if (selectedHouse != null) {
            selectedHouse.applyRequest(connectManager);
            HeatingController.getInstance().refresh();
        }
    }

    /**
     * Stores a new peer in four repository steps: add it, name it, attach it to the house, and set
     * its zone with the flag value 1.
     */
    public void savePairing(String peerId, String name, int houseId, String zone) {
        HomeRepository repo = HomeDatabase.getRepository();
        repo.addPairing(peerId);
        repo.renamePeer(peerId, name);
        repo.setPeerHouse(peerId, houseId);
        repo.updatePairingZone(peerId, zone, 1);
    }

    public Set<House> getHouses() {
        return HomeDatabase.getRepository().getHouses();
    }

    public List<House> getOtherHouses() {
        // Copies into a new list whatever HomeDatabase.getInstance() returns, so the caller may
        // change the list freely.
        return new ArrayList<>(HomeDatabase.getInstance().getHouses());
    }

    public void removeHouse(int houseId) {
        HomeDatabase.getRepository().deleteHouse(houseId);

        if (selectedHouse != null) {
            if (selectedHouse.getId() == houseId) {
                // The deleted house was the selected one, so selection falls back to the first
                // remaining house, or to null if none is left.
                reselectHouse();
            }
        }
    }

    public void renameHouse(int id, String name) {
        HomeDatabase.getRepository().renameHouse(id, name);

        if (selectedHouse != null && selectedHouse.getId() == id) {
            // The selected House is its own object, so the new name is copied onto it to keep it
            // in step with the repository without a reselect.
            selectedHouse.setName(name);
        }
    }

    public void setNotificationMaskFor(int houseId, int mask) {
        Log.d("HouseManager", "Setting notification mask: id=" + houseId + ", mask=" + mask);
        HomeDatabase.getRepository().updateHouseNotifications(houseId, mask);

        if (selectedHouse != null && selectedHouse.getId() == houseId) {
            // The same mirroring as renameHouse, so the selected house reports the new mask at
            // once.
            selectedHouse.setNotificationMask(mask);
        }
    }
}
