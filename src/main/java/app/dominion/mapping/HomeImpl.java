/*
 * Holds one house's paired thermostats and answers house-wide queries from them. applyRequest
 * loads the pairings for this house id from the database, links each room back to this house and
 * registers a DeviceSession per room with ConnectManager; removeDevice undoes both for one room.
 * Rooms split into living-zone (getThermostats) and other (getThermostatList). Schedule, mode,
 * clock and time-zone queries use the first connected room of the second group and fall back to
 * fixed values when none is connected.
 */
package app.dominion.mapping;

import android.util.Log;

import app.client.ConnectManager;
import app.db.HomeDatabase;
import app.schedule.QuarterHourSlot;
import app.wifi.HomeViewAdapter;
import app.wifi.ThermostatListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
* Local representation of the Dominion home system.
*
* Maintains the room instances and provides the overall operational
* status of the home system.
*
*/
public class HomeImpl implements House {

  private final int id;
  private String name;
  private int notificationMask;
  private boolean editUsers;
  /**
   * After setRooms this is always an unmodifiable list, so any change builds a new list and passes
   * it through setRooms.
   */
  private List<Thermostat> rooms = new ArrayList<>();

  public HomeImpl(int id, String name, int notificationMask, boolean editUsers) {
    this.id = id;
    this.name = name;
    this.notificationMask = notificationMask;
    this.editUsers = editUsers;
  }

  @Override
  public TimeZone getTimeZone() {
    Thermostat room = findActiveRoom();
    if (room != null) {
      return room.getTimeZone();
    }
    // Fixed zone used when no active room exists.
    return TimeZone.getTimeZone("GMT-08:00");
  }

  /**
   * Keeps only AtHome slots, each as a start and a length: a slot from 28 to 36 becomes (28, 8).
   */
  private List<QuarterHourSlot> toTimeRanges(List<ModeSchedule> slots) {
    List<QuarterHourSlot> ranges = new ArrayList<>();
    for (int i=0; i<slots.size(); i++) {
      ModeSchedule slot = slots.get(i);
      if (slot.getMode() == ControlSource.AtHome) {
        ranges.add(new QuarterHourSlot(slot.getStart(), slot.getEnd()-slot.getStart()));
      }
    }
    return ranges;
  }

  /**
   * Each room gets its back-reference to this house before the list is stored.
   */
  private void setRooms(List<Thermostat> rooms) {
    for (Thermostat r: rooms) {
      r.setHouse(this);
    }
    this.rooms = Collections.unmodifiableList(rooms);
  }

  @Override
  public boolean equals(Object obj) {
    // Identity is the id alone, matching hashCode; name and rooms are ignored.
    return obj != null && obj instanceof HomeImpl && id == ((HomeImpl) obj).id;
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public ThermostatListener getSettings() {
    return new HomeViewAdapter(this);
  }

    @Override
    public void applyRequest(ConnectManager connectManager) {
        // Each call reloads the rooms from the database. Each room then gets a DeviceSession whose
        // received packets update a DominionMapping for that room.
        setRooms(HomeDatabase.getRepository().getPairings(id));
        for (Room room: getThermostatsSorted()) {
            connectManager.addPeer(new DeviceSession(room.getPeerId(), new DominionMapping((Thermostat) room)));
        }

}

  @Override
  public void removeDevice(Room room) {
    // Works on a copy because the stored list is unmodifiable. The database and peer cleanup
    // happen only if the room was actually in the list.
    List<Thermostat> updated = new ArrayList<>(rooms);
    if(room instanceof Thermostat) {
      Thermostat t = (Thermostat) room;
      if(updated.remove(room)) {
        setRooms(updated);
        HomeDatabase.getRepository().deletePairing(t.getPeerId());
        ConnectManager.getInstance().removePeer(t.getPeerId());
        Log.d("DominionHouse", "Removed room " +room.getId());
      }
    }
  }

  @Override
  public List<Thermostat> getThermostats() {
    List<Thermostat> result = new ArrayList<>();
    for(Thermostat r: rooms) {
      if(r.isLivingZone()) {
        result.add(r);
      }
    }
    return result;
  }

  @Override
  public List<Thermostat> getThermostatsSorted() {
    // Returns the stored list as it is, living-zone rooms included; callers cannot modify it.
    return rooms;
  }

  @Override
  public boolean hasDevice(Room room) {
    // True only if the room is known here by id and its peer is connected; isDeviceOwned asks
    // instead whether the peer is ready.
    Thermostat r = getDevice(room.getId());
    return r != null && ConnectManager.getInstance().isPeerConnected(r.getPeerId());
  }

  @Override
  public boolean isDeviceOwned(Room room) {
    Thermostat r = getDevice(room.getId());
    return r != null? ConnectManager.getInstance().isPeerReady(r.getPeerId()) : false;
  }

  @Override
  public List<Thermostat> getThermostatList() {
    List<Thermostat> result = new ArrayList<>();
    for(Thermostat r: rooms) {
      if(!r.isLivingZone()) {
        result.add(r);
      }
    }
    return result;
  }

  @Override
  public boolean canEditUsers() {
    return editUsers;
  }


  /**
   * Takes the first connected non-living-zone room that has a schedule and picks today's list with
   * getDayOfWeek; returns an empty list if there is none.
   */
  public List<ModeSchedule> getScheduleSlots() {
    for (Thermostat r: getThermostatList()) {
      if (r.isConnectedNow()) {
        List<List<ModeSchedule>> slots = r.getSchedule();
        if (slots != null) {
          return slots.get(getDayOfWeek());
        }
      }
    }
    return Collections.emptyList();
  }

  public List<List<ModeSchedule>> getScheduleGroups() {
    for (Thermostat r: getThermostatList()) {
      if (r.isConnectedNow()) {
        List<List<ModeSchedule>> slots = r.getSchedule();
        if (slots != null) {
          return slots;
        }
      }
    }
    return null;
  }

  @Override
  public ControlSource getModeAt(int slotIndex) {
    // Unlike getScheduleSlots, this stops at the first connected room even if it has no schedule.
    for (Thermostat r: getThermostatList()) {
      if (r.isConnectedNow()) {
        return r.getModeAt(slotIndex);
      }
    }
    return ControlSource.Off;
  }

  @Override
  public List<QuarterHourSlot> getAlarmSources() {
    return toTimeRanges(getScheduleSlots());
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String getNameText() {
    return name;
  }

  @Override
  public void setNotificationMask(int mask) { notificationMask = mask; }

  @Override
  public int getNotificationMask() { return notificationMask; }

  @Override
  public long getClockMillis() {
    Thermostat room = findActiveRoom();
    if (room != null) {
      return room.getClockMillis();
    }
    return System.currentTimeMillis();
  }

  @Override
  public void updateRoom(Room room) {
    Room r = getDevice(room.getId());
    if (r != null) {
      r.setName(room.getName());
      r.setTemperature(room.getTemperature());
      r.setSetpoint(room.getSetpoint());
      // The stored room receives the name, temperature and setpoint, but the database is written
      // from the room that was passed in.
      HomeDatabase.getRepository().updatePairing(room);
    }
    else {
      Log.e("DominionHouse", "no existing room " +room.getId());
    }
  }

  /**
   * The connection check goes through HouseManager's selected house, which need not be this one.
   */
  private Thermostat findActiveRoom() {
    for (Thermostat room: getThermostatList()) {
      if (HouseManager.getInstance().getSelectedHouse().hasDevice(room) &&
              room.isConnectedNow() && !room.isLivingZone()) {
        return room;
      }
    }
    return null;
  }

  private int getDayOfWeek() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(getClockMillis());
    calendar.setTimeZone(getTimeZone());
    // Calendar numbers Sunday 1 through Saturday 7, and this shifts Monday to 0: Monday (2) gives
    // 0, and Sunday (1) gives (-1+7)%7 = 6.
    return (calendar.get(Calendar.DAY_OF_WEEK)-2 + 7)%7;            //Need a value from 0 to 6
  }

    /**
     * Linear search by id; it logs and returns null when no room matches.
     */
    @Override
    public Thermostat getDevice(int id) {
        Thermostat r = null;
        for(Thermostat room: rooms) {
            if (room.getId() == id) {
                r = room;
                break;
            }
        }
        if (r == null) {
            Log.e("DominionHouse", "getRoom: no room for id " + id);
        }
        return r;
    }

    /**
     * There is no early exit, so if several rooms share a peer id the last one is returned.
     */
    public Thermostat getRoomByPeerId(String peerId) {
        Thermostat r = null;
        for(Thermostat room: rooms) {
          if (room.getPeerId().equals(peerId)) {
            r = room;
          }
        }
        if (r == null) {
          Log.e("DominionHouse", "getRoom: no room for peerId " + peerId);
        }
        return r;
    }
}
