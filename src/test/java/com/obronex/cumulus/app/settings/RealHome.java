/*
 * Test fixture that puts the app in real mode on an empty database. It nulls the instance fields
 * of HomeDatabase and HouseManager through reflection, so the next access builds new ones, and
 * drops all connections. Call reset first, then house for each house, then select for the one to
 * show.
 */
package com.obronex.cumulus.app.settings;

import java.lang.reflect.Field;

import app.client.ConnectManager;
import app.client.MdgProxy;
import app.db.HomeDatabase;
import app.db.HomeRepository;
import app.dominion.mapping.HouseManager;

/**
 * Test fixture: real mode on a fresh database (the singletons outlive a test), filled with houses
 * and rooms as first-use setup stores them.
 */
public final class RealHome {
    /**
     * This counter is shared by all houses and never reset, so every room stored in one JVM gets a
     * peer id different from all the others.
     */
    private static int peers;

    public static void reset() throws Exception {
        MdgProxy.activateRealMode();
        for (Class<?> type : new Class<?>[]{HomeDatabase.class, HouseManager.class}) {
            // Each class must declare a static field named instance; otherwise getDeclaredField
            // throws and reset fails.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ConnectManager.getInstance().disconnectAll();
    }

    /** Adds a house with the named rooms and returns its id. */
    public static int house(String name, String... rooms) {
        HomeRepository db = HomeDatabase.getRepository();
        int id = db.addHouse(name, true);
        for (String room : rooms) {
            // The running count is zero-padded to 64 digits, so the third room ever stored gets 63
            // zeros followed by 3.
            String peer = String.format("%064d", ++peers);
            db.addPairing(peer);
            db.renamePeer(peer, room);
            db.setPeerHouse(peer, id);
        }
        return id;
    }

    /** Selects the house and loads its rooms, as a connected cloud does. */
    public static void select(int houseId) {
        HouseManager.getInstance().selectHouse(houseId);
        HouseManager.getInstance().clearSelection();
    }
}
