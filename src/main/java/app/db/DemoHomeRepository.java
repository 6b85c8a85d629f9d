/*
 * Serves a fixed demo home in place of stored data: one house with id 1 named Demo, whose rooms
 * come from the demo client's current device snapshots. Writes are ignored, the add methods return
 * 0 and hasPairings reports true.
 */
package app.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.client.DominionDemoClient;
import app.dominion.mapping.HomeImpl;
import app.dominion.mapping.House;
import app.dominion.mapping.Room;
import app.dominion.mapping.Thermostat;

public class DemoHomeRepository implements HomeRepository {
    /**
     * @return pre-defined demo House
     */
    @Override
    public Set<House> getHouses() {
        // A new set is built on each call, so callers may change it without affecting later
        // results.
        Set<House> demo = new HashSet<>();
        demo.add(new HomeImpl(1, "Demo", 1, true));
        return demo;
    }

    /**
     * @return the demo client's devices for the demo house id, otherwise an empty list
     */
    @Override
    public List<Thermostat> getPairings(int houseId) {
        List<Thermostat> noRooms = new ArrayList<Thermostat>();

        // Only id 1, the id given to the demo house above, has rooms; any other id, for example 2,
        // gets the empty list.
        if (houseId != 1)
            return noRooms;

        return DominionDemoClient.getInstance().getDeviceSnapshots();
    }


    @Override
    public int addPairing(String peerId) {
        return 0;
    }

    @Override
    public int addHouseNamed(String name) {
        return 0;
    }

    @Override
    public void updatePairingZone(String peerId, String zone, int sortOrder) {
    }

    @Override
    public void updateHouseNotifications(int houseId, int notifications) {
    }

    @Override
    public boolean hasPairings() {
        // Reports true whatever is stored, so callers checking for rooms go on to the demo house.
        return true;
    }

    @Override
    public void deleteHouse(int houseId) {
    }

    @Override
    public void renameHouse(int houseId, String name) {
    }

    @Override
    public void renamePeer(String peerId, String name) {
    }

    @Override
    public void setPeerHouse(String peerId, int houseId) {
    }

    @Override
    public void updatePairing(Room room) {
    }

    @Override
    public int countPairings() {
        return 0;
    }

    @Override
    public Collection<String> getPairingPeers() {
        return null;
    }

    @Override
    public void deletePairing(String peerId) {
    }

    @Override
    public int addHouse(String name, boolean editUsers) {
        return 0;
    }
}
