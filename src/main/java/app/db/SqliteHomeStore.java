/*
 * Stores pairings and houses in an SQLite database through SQLiteOpenHelper, creating and
 * upgrading the schema and mapping rows to House and Thermostat objects. Every public operation is
 * synchronized on the instance, opens a database, runs one query, insert, update or delete, and
 * closes it in a finally block. Update and delete methods return the affected row count and
 * inserts return the new row id, leaving success checks to the caller. A pairing belongs to a
 * house through its house_id column, which is null until a house is set.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.dominion.mapping.HomeImpl;
import app.dominion.mapping.House;
import app.dominion.mapping.Room;
import app.dominion.mapping.Thermostat;

/**
 * SQLite storage of pairings and houses
 * <p/>
 * pairings contain a reference to their house
 */
class SqliteHomeStore extends SQLiteOpenHelper implements HomeStore {

    public SqliteHomeStore(Context context) {
        // SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file and calls
        // onCreate or onUpgrade on first open.
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    private static final String DB_NAME = "pairing_db.s3db";
    /**
     * Raising this needs a matching case in onUpgrade so existing files gain the new columns.
     */
    private static final int DATABASE_VERSION = 3;

    private static Cursor queryHouses(SQLiteDatabase db) {
        return db.query(TABLE_HOUSES, houseColumns, null, null, null, null, null);
    }

    private static Cursor queryPairings(SQLiteDatabase db) {
        // Returns only pairings with a house assigned; pairings whose house_id is null are
        // skipped.
        return db.query(TABLE_PAIRINGS, pairingColumns, WHERE_PAIRING_IS_IN_HOUSE, null, null, null, null);
    }

    /**
     * add pairing to database, unless a pairing with the peer id exists
     *
     * @param peerId id of the peer
     * @return the id of the existing or inserted entry
     */
    @Override
    public synchronized int addPairing(String peerId) {
        // The lookup and the insert run under the same instance lock, and synchronized is
        // reentrant, so two calls for the same peer cannot both insert; peer_id is also UNIQUE in
        // the table.
        int id = findPairingId(peerId);
        if (id == NO_ROWID) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_DEVICE_ID, peerId);
                // Description and house start as SQL NULL; the cast selects the byte array
                // overload of put so that null can be passed.
                values.put(KEY_DESCRIPTION, (byte[]) null);
                values.put(KEY_MODIFY_TIMESTAMP, new Date().getTime());
                values.put(KEY_HOUSE_ID, (byte[]) null);
                // New pairings start in the zone named Living with sort order 1.
                values.put(KEY_ZONE, "Living");
                values.put(KEY_SORT_ORDER, 1);
                // insert returns the new row id, or -1 on error, which equals NO_ROWID; the long
                // is narrowed to int.
                id = (int) db.insert(TABLE_PAIRINGS, null, values);
            } finally {
                db.close();
            }
        }
        return id;
    }

    @Override
    public synchronized int deletePairing(String peerId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            return db.delete(TABLE_PAIRINGS, WHERE_PAIRING_IS, new String[]{peerId});
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized int updatePairingZone(String peerId, String zone, int sortOrder) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ZONE, zone);
            values.put(KEY_SORT_ORDER, sortOrder);
            return db.update(TABLE_PAIRINGS, values, WHERE_PAIRING_IS, new String[]{peerId});
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized int updateHouseNotifications(int houseId, int notificationFlags) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_NOTIFICATIONS, notificationFlags);
            // Selection arguments are strings, so the int id is turned into text for the
            // placeholder.
            return db.update(TABLE_HOUSES, values, WHERE_HOUSE_IS, new String[]{("" + houseId)});
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized int deleteHouse(int houseId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            return db.delete(TABLE_HOUSES, WHERE_HOUSE_IS, new String[]{("" + houseId)});
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized int renameHouse(int houseId, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_HOUSE_NAME, name);
            return db.update(TABLE_HOUSES, values, WHERE_HOUSE_IS, new String[]{("" + houseId)});
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized int setPairingDescription(String peerId, String description) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_DESCRIPTION, description);
            return db.update(TABLE_PAIRINGS, values, WHERE_PAIRING_IS, new String[]{peerId});
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized int updatePairing(Room room) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_DESCRIPTION, room.getName());
            values.put(KEY_ZONE, room.getZone());
            values.put(KEY_SORT_ORDER, room.getSortOrder());
            // Matches on the row id from room.getId rather than the peer id, and writes the room's
            // name into the description column.
            return db.update(TABLE_PAIRINGS, values, WHERE_PAIRINGID_IS, new String[]{("" + room.getId())});
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized int setPairingHouse(String peerId, int houseId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_HOUSE_ID, houseId);
            return db.update(TABLE_PAIRINGS, values, WHERE_PAIRING_IS, new String[]{peerId});
        } finally {
            db.close();
        }
    }

    @Override
    public synchronized Set<House> loadHouses() {
        Set<House> houses = new HashSet<House>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = queryHouses(db);
            int idCol = cursor.getColumnIndex(KEY_HOUSE_ROWID);
            int nameCol = cursor.getColumnIndex(KEY_HOUSE_NAME);
            int notificationsCol = cursor.getColumnIndex(KEY_NOTIFICATIONS);
            int editUsersCol = cursor.getColumnIndex(KEY_EDIT_USERS);
            while (cursor.moveToNext()) {
                // edit_users is stored as 0 or 1; only 1 maps to true, so a row with 0 gives a
                // house that does not allow editing users.
                houses.add(new HomeImpl(cursor.getInt(idCol), cursor.getString(nameCol), cursor.getInt(notificationsCol), cursor.getInt(editUsersCol) == 1));
            }
            cursor.close();
        } finally {
            db.close();
        }
        return houses;
    }

    @Override
    public synchronized List<String> loadPeers() {
        List<String> devIds = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = queryPairings(db);
            int idCol = cursor.getColumnIndex(KEY_DEVICE_ID);
            while (cursor.moveToNext()) {
                devIds.add(cursor.getString(idCol));
            }
            cursor.close();
        } finally {
            db.close();
        }
        return devIds;
    }

    @Override
    public synchronized House insertHouse(String name, byte notifications, boolean editUsers) {
        SQLiteDatabase db = getWritableDatabase();
        long id;
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_HOUSE_NAME, name);
            values.put(KEY_NOTIFICATIONS, notifications);
            values.put(KEY_EDIT_USERS, editUsers ? 1 : 0);
            // The insert runs before the close in the finally block, and its id, -1 on failure, is
            // used for the returned object without reading the row back.
            id = db.insert(TABLE_HOUSES, null, values);
        } finally {
            db.close();
        }
        // The returned house mirrors the passed values, so HomeDatabase can add it to its cache
        // without a reload.
        return new HomeImpl((int) id, name, notifications, editUsers);

    }

    // pairing table
    private static final String TABLE_PAIRINGS = "pairings";
    /**
     * Both tables use _id as their row id column name.
     */
    private static final String KEY_PAIRING_ROWID = "_id";
    private static final String KEY_DEVICE_ID = "peer_id";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_MODIFY_TIMESTAMP = "mtimestamp";
    private static final String KEY_HOUSE_ID = "house_id";
    private static final String KEY_ZONE = "zone";
    private static final String KEY_SORT_ORDER = "sort_order";

    private static final String WHERE_PAIRING_IS = KEY_DEVICE_ID + "=?";
    /**
     * Filters pairings to those linked to a house; used by loadPeers.
     */
    private static final String WHERE_PAIRING_IS_IN_HOUSE = KEY_HOUSE_ID + " IS NOT NULL";
    private static final String WHERE_PAIRINGID_IS = KEY_PAIRING_ROWID + "=?";

    // houses table
    private static final String TABLE_HOUSES = "houses";
    private static final String KEY_HOUSE_ROWID = "_id";
    private static final String KEY_HOUSE_NAME = "name";
    private static final String KEY_NOTIFICATIONS = "notifications";
    private static final String KEY_EDIT_USERS = "edit_users";

    private static final String WHERE_HOUSE_IS = KEY_HOUSE_ROWID + "=?";

    // returned when no pairing matches
    private static final int NO_ROWID = -1;

    /**
     * Column lists passed to query; the loaders look up each index by name, so the order here does
     * not affect them.
     */
    private static final String[] pairingColumns = {KEY_PAIRING_ROWID, KEY_DEVICE_ID, KEY_DESCRIPTION, KEY_MODIFY_TIMESTAMP, KEY_HOUSE_ID, KEY_ZONE, KEY_SORT_ORDER};
    private static final String[] houseColumns = {KEY_HOUSE_ROWID, KEY_HOUSE_NAME, KEY_NOTIFICATIONS, KEY_EDIT_USERS};

    @Override
    public void onCreate(SQLiteDatabase db) {
        // peer_id is UNIQUE and NOT NULL, so each peer has at most one pairing row; house_id may
        // be null until a house is set.
        String createPairingsTable = "CREATE TABLE " + TABLE_PAIRINGS + " ( " +
                KEY_PAIRING_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_DEVICE_ID + " TEXT NOT NULL UNIQUE, " +
                KEY_DESCRIPTION + " TEXT, " +
                KEY_MODIFY_TIMESTAMP + " TIMESTAMP, " +
                KEY_HOUSE_ID + " INTEGER REFERENCES " + TABLE_HOUSES + " (" + KEY_HOUSE_ROWID + "), " +
                KEY_ZONE + " TEXT, " +
                KEY_SORT_ORDER + " INTEGER"
                + " )";
        db.execSQL(createPairingsTable);

        // Houses start with only id and name; the remaining columns come from the upgrade steps.
        String createHousesTable = "CREATE TABLE " + TABLE_HOUSES + " (  " +
                KEY_HOUSE_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                KEY_HOUSE_NAME + " TEXT )";
        db.execSQL(createHousesTable);
        // Runs every upgrade step from version 1 on the fresh tables, so a new database ends up
        // with the same schema as an upgraded one.
        onUpgrade(db, 1, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through: a version 1 file gets both the notifications and edit_users columns,
        // a version 2 file gets only edit_users, and any other old version matches no case and
        // runs nothing.
        switch (oldVersion) {
            case 1:
                // Existing houses get notifications 0 through the column default.
                db.execSQL("ALTER TABLE " + TABLE_HOUSES + " ADD COLUMN " + KEY_NOTIFICATIONS + " INTEGER NOT NULL DEFAULT 0");
            case 2:
                // Existing houses get edit_users 1, which loadHouses reads as true.
                db.execSQL("ALTER TABLE " + TABLE_HOUSES + " ADD COLUMN " + KEY_EDIT_USERS + " INTEGER NOT NULL DEFAULT 1");
        }
    }

    @Override
    public synchronized List<Thermostat> loadPairings(int houseId) {
        List<Thermostat> pairings = new ArrayList<Thermostat>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Unlike loadPeers, this filters on one house id; rows with a null house_id never
            // equal the argument and so never appear.
            Cursor cursor = db.query(TABLE_PAIRINGS, pairingColumns, KEY_HOUSE_ID + "=?", new String[]{("" + houseId)}, null, null, null);
            int idCol = cursor.getColumnIndex(KEY_PAIRING_ROWID);
            int peerIdCol = cursor.getColumnIndex(KEY_DEVICE_ID);
            int descriptionCol = cursor.getColumnIndex(KEY_DESCRIPTION);
            int zoneCol = cursor.getColumnIndex(KEY_ZONE);
            int sortOrderCol = cursor.getColumnIndex(KEY_SORT_ORDER);
            while (cursor.moveToNext()) {
                // Each row becomes a Thermostat with row id, peer id and description, then gets
                // its zone and sort order set.
                Thermostat pairing = new Thermostat(cursor.getInt(idCol), cursor.getString(peerIdCol), cursor.getString(descriptionCol));
                pairing.setZone(cursor.getString(zoneCol));
                pairing.setSortOrder(cursor.getInt(sortOrderCol));
                pairings.add(pairing);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return pairings;
    }

    /**
     * find entry / rowid matching device id in database
     *
     * @param peerId to match
     * @return id on success or -1 when device id is absent from database
     */
    public synchronized int findPairingId(String peerId) {
        // Stays -1 when no row matches, which addPairing takes as the signal to insert.
        int id = NO_ROWID;
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.query(TABLE_PAIRINGS, new String[]{KEY_PAIRING_ROWID}, WHERE_PAIRING_IS, new String[]{(peerId)}, null, null, null);
            int idColumnIndex = cursor.getColumnIndex(KEY_PAIRING_ROWID);
            // Only the first row is read; peer_id is UNIQUE, so at most one can match.
            if (cursor.moveToNext()) {
                id = cursor.getInt(idColumnIndex);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return id;
    }
}
