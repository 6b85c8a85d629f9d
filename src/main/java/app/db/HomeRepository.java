package app.db;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import app.dominion.mapping.Room;
import app.dominion.mapping.House;
import app.dominion.mapping.Thermostat;

/**
 * Access to the Home database
 */
public interface HomeRepository {
    /**
     * Creates a new pairing
     *
     * @param peerId id of the peer
     * @return the rowId of the pairing
     */
    int addPairing(String peerId);

    /**
     * Inserts a new house with the user-friendly name supplied.
     * @param name the house name
     * @return id of the inserted house
     */
    int addHouseNamed(String name);

    /**
     * Sets the peer room to belong to the given zone, with the given order within its zone.
     */
    void updatePairingZone(String peerId, String zone, int sortOrder);

    /**
     * Sets house notification flags.
     */
    void updateHouseNotifications(int houseId, int flags);

    /**
     * Checks if there is any pairing/room.
     */
    boolean hasPairings();

    /**
     * Deletes a House by id.
     */
    void deleteHouse(int houseId);

    /**
     * Renames a House by id to the name provided.
     */
    void renameHouse(int houseId, String name);

    /**
     * Names the device.
     */
    void renamePeer(String peerId, String description);

    /**
     * Moves a room to belong to the house with the id given.
     */
    void setPeerHouse(String peerId, int houseId);

    /**
     * Updates the room in database to match its state.
     */
    void updatePairing(Room room);

    /**
     * Fetches all houses.
     * @return a Set of {@link House} objects.
     */
    Set<House> getHouses();

    /**
     * Number of pairings. In HomeDatabase this is the size of getPairingPeers, which counts only
     * pairings assigned to a house, and hasPairings is true exactly when it is above 0. The demo
     * repository returns 0.
     */
    int countPairings();

    /**
     * Fetches and returns a collection of peer ids.
     * @return the collection
     */
    Collection<String> getPairingPeers();

    /**
     * Deletes the pairing with the given peer id.
     */
    void deletePairing(String peerId);

    /**
     * Fetches all rooms currently in the House of the given Id.
     * @param houseId Id of the House.
     * @return the currently paired rooms.
     */
    List<Thermostat> getPairings(int houseId);

    /**
     * Inserts a new house with the user-friendly name supplied.
     * @param name the house name
     * @return id of the inserted house
     */
    int addHouse(String name, boolean editUsers);
}
