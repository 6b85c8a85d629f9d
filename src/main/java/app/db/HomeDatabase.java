/*
 * Implements the home repository over a HomeStore, here the SQLite one, and hands out either this
 * singleton or a demo repository depending on demo mode. Each operation forwards to the store and
 * logs the outcome, treating exactly one affected row as success. Houses are cached after the
 * first getHouses call and reloaded after successful notification, rename and delete operations,
 * while addHouse appends to the cache instead. Pairing queries are not cached and always go to the
 * store.
 */
package app.db;

import android.content.Context;
import android.util.Log;

import app.client.MdgProxy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.obronex.cumulus.app.CumulusApplication;

import app.dominion.mapping.House;
import app.dominion.mapping.Room;
import app.dominion.mapping.Thermostat;

/**
 * Home data persistence, backed by a SQLite store
 * <p/>
 * pairings contain a reference to their house
 */
public class HomeDatabase implements HomeRepository {
    private final HomeStore store;

    private HomeDatabase(Context context) {
        store = new SqliteHomeStore(context);
    }

    private static HomeDatabase instance = null;
    private static HomeRepository demoRepository = null;

    /**
     * Demo mode is checked on every call, so a caller can get the demo repository or the stored
     * one as the mode changes; each is created on first need and then reused.
     */
    public static HomeRepository getRepository() {
        if (MdgProxy.isDemoMode()) {
            if (demoRepository == null) {
                demoRepository = new DemoHomeRepository();
            }
            return demoRepository;
        }
        return getInstance();
    }

    public static HomeDatabase getInstance() {
        if (instance == null) {
            instance = new HomeDatabase(CumulusApplication.getContext());
        }
        return instance;
    }

    /**
     * add pairing to database
     *
     * @param peerId id of the peer
     * @return the id of the existing or inserted entry
     */
    @Override
    public int addPairing(String peerId) {
        Log.d("HomeDB", "Adding pairing with peer " + peerId);
        // The store returns the existing row id when the peer is already paired, so repeated calls
        // do not create duplicates.
        return store.addPairing(peerId);
    }

    @Override
    public int addHouseNamed(String name) {
        // Houses created this way always allow user editing.
        return addHouse(name, true);
    }


    @Override
    public void updatePairingZone(String peerId, String zoneName, int sortOrder) {
        // The store returns the number of updated rows; since peer ids are unique, 1 means the
        // peer exists and 0 means no row matched.
        if (store.updatePairingZone(peerId, zoneName, sortOrder) == 1) {
            Log.d("HomeDB", "Peer " + peerId + " zone=" + zoneName + " and sortOrder=" + sortOrder);
        } else {
            Log.e("HomeDB", "Changing peer zone failed!");
        }
    }

    @Override
    public void updateHouseNotifications(int houseId, int notifications) {
        if (store.updateHouseNotifications(houseId, notifications) == 1) {
            Log.d("HomeDB", "Updated notifications for house with id " + houseId);
            // Reloading keeps the cached house set in step with the changed notification flags.
            this.houses = store.loadHouses();
        } else {
            Log.e("HomeDB", "Failed to remove house with id " + houseId);
        }
    }

    @Override
    public boolean hasPairings() {
        // Counts only pairings that have a house assigned, because the store's peer query skips
        // null house ids; a peer just added with addPairing is not counted until setPeerHouse
        // runs.
        return countPairings() > 0;
    }


    @Override
    public void deleteHouse(int houseId) {
        // A house is deleted only when it has no rooms; with one or more pairings it is left in
        // place and an error is logged.
        List<Thermostat> roomsInHouse = getPairings(houseId);
        if (roomsInHouse.size() > 0) {
            Log.e("HomeDB", "Can't remove house with rooms in it");
            return;
        }
        if (store.deleteHouse(houseId) == 1) {
            Log.d("HomeDB", "Removed house with id " + houseId);
            this.houses = store.loadHouses();
        } else {
            Log.e("HomeDB", "Failed to remove house with id " + houseId);
        }
    }

    @Override
    public void renameHouse(int houseId, String name) {
        if (store.renameHouse(houseId, name) == 1) {
            Log.d("HomeDB", "Renamed house " + houseId + " to " + name);
            this.houses = store.loadHouses();
        } else {
            Log.e("HomeDB", "Failed to rename house with id " + houseId);
        }
    }


    @Override
    public void renamePeer(String peerId, String name) {
        if (store.setPairingDescription(peerId, name) == 1) {
            Log.d("HomeDB", "Peer " + peerId + " named " + name);
        } else {
            Log.e("HomeDB", "Renaming peer failed!");
        }
    }

    @Override
    public void setPeerHouse(String peerId, int houseId) {
        if (store.setPairingHouse(peerId, houseId) == 1) {
            Log.d("HomeDB", "Peer " + peerId + " belongs to house " + houseId);
        } else {
            Log.e("HomeDB", "Setting associated house failed!");
        }
    }

    @Override
    public void updatePairing(Room room) {
        if (store.updatePairing(room) == 1) {
            Log.d("HomeDB", "Updated peer " + room.getId());
        } else {
            Log.e("HomeDB", "Failed to update peer " + room.getId());
        }
    }

    /**
     * Cache of houses; null until the first getHouses call, after which updates either reload or
     * extend it.
     */
    private Set<House> houses;

    @Override
    public Set<House> getHouses() {
        if (this.houses == null) {
            this.houses = store.loadHouses();
        }
        // Callers get a read-only view, so the cache changes only through this class.
        return Collections.unmodifiableSet(this.houses);
    }

    /**
     * @return count peers in DB
     */
    @Override
    public int countPairings() {
        Collection<String> peers = getPairingPeers();
        int length = peers.size();
        Log.d("HomeDB", "countPairings, count=" + length);
        return length;
    }

    /**
     * @return peer ids of the pairings that belong to a house
     */
    @Override
    public Collection<String> getPairingPeers() {
        return store.loadPeers();
    }

    /**
     * delete pairing from DB, logs an error if it cannot
     *
     * @param peerId to delete
     */
    @Override
    public void deletePairing(String peerId) {
        if (store.deletePairing(peerId) == 1) {
            Log.d("HomeDB", "Removed pairing with peer " + peerId);
        } else {
            Log.e("HomeDB", "Failed to remove pairing with peer " + peerId);
        }
    }

    @Override
    public List<Thermostat> getPairings(int houseId) {
        return store.loadPairings(houseId);
    }

    /**
     * @param name of the house to create
     * @return id of the new house
     */
    @Override
    public int addHouse(String name, boolean editUsers) {
        Log.d("HomeDB", "Adding house " + name);
        // New houses start with notification flags of 0.
        House house = store.insertHouse(name, (byte) 0, editUsers);
        // If the cache has not been loaded yet it stays null, and the next getHouses call reads
        // the new house from the store.
        if (this.houses != null) {
            this.houses.add(house);
        }
        return house.getId();
    }

}
