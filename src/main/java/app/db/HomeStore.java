/*
 * Defines the storage operations the home repository delegates to: pairing and house writes that
 * return affected row counts or ids, and loaders that turn stored rows into House and Thermostat
 * objects or peer id lists.
 */
package app.db;

import java.util.List;
import java.util.Set;

import app.dominion.mapping.House;
import app.dominion.mapping.Room;
import app.dominion.mapping.Thermostat;

public interface HomeStore {
    int addPairing(String peerId);

    int deletePairing(String peerId);

    int updatePairingZone(String peerId, String zone, int sortOrder);

    int updateHouseNotifications(int houseId, int notifications);

    int deleteHouse(int houseId);

    int renameHouse(int houseId, String name);

    int setPairingDescription(String peerId, String description);

    int updatePairing(Room room);

    int setPairingHouse(String peerId, int houseId);

    Set<House> loadHouses();

    List<String> loadPeers();

    House insertHouse(String name, byte notifications, boolean editUsers);

    List<Thermostat> loadPairings(int houseId);
}
