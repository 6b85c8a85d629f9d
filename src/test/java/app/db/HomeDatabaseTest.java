/*
 * Changes houses and rooms through HouseManager, then checks the changes persisted. It does this
 * by dropping the database singleton and reading through a fresh instance. Real mode is activated
 * first, and both houses are removed at the end to check which ones removeHouse keeps.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.client.MdgProxy;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Thermostat;

@RunWith(RobolectricTestRunner.class)
public class HomeDatabaseTest {

    /**
     * Linear search by id; returns null when no house matches.
     */
    private static House find(HomeRepository db, int id) {
        for (House house : db.getHouses()) {
            if (house.getId() == id) return house;
        }
        return null;
    }

    /**
     * Sets the private static instance field to null by reflection, so getInstance builds a new
     * object that has to read from storage. Renaming that field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    private static HomeDatabase reopen() throws Exception {
        Field instance = HomeDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return HomeDatabase.getInstance();
    }

    @Test
    public void housesAndRoomsChangeAndReadBack() throws Exception {
        MdgProxy.activateRealMode();
        HouseManager houses = HouseManager.getInstance();
        HomeDatabase db = reopen();
        int home = houses.addHouse("Home");
        int cabin = db.addHouse("Cabin", false);
        houses.savePairing("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "Kitchen", home, "Living");
        houses.savePairing("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb", "Study", home, "None");

        houses.selectHouse(home);
        House selected = houses.getSelectedHouse();
        selected.applyRequest(app.client.ConnectManager.getInstance());
        // The test takes sorted index 1 to be the Study pairing and index 0 to be Kitchen.
        Thermostat study = selected.getThermostatsSorted().get(1);
        study.setName("Office");
        study.setZone("Living");
        selected.updateRoom(study);
        houses.renameHouse(home, "Main house");
        Thermostat kitchen = selected.getThermostatsSorted().get(0);
        selected.removeDevice(kitchen);

        HomeDatabase reopened = reopen();
        List<Thermostat> rooms = reopened.getPairings(home);
        // Only the renamed study remains, since the kitchen was removed before reopening.
        assertEquals(1, rooms.size());
        assertEquals("Office", rooms.get(0).getName());
        assertEquals("Living", rooms.get(0).getZone());
        assertEquals("Main house", find(reopened, home).getNameText());
        assertFalse(find(reopened, cabin).canEditUsers());

        houses.removeHouse(home);
        houses.removeHouse(cabin);
        HomeDatabase again = reopen();
        // removeHouse keeps a house that still has rooms, so home survives while the empty cabin
        // is gone.
        assertNotNull("a house with rooms stays", find(again, home));
        assertNull(find(again, cabin));
    }
}
